/*
 * Loads the patient's symptom list: it shows loading on the bound view, then subscribes to the
 * request and queues the subscription for removal.
 */
package com.quaretro.vitals;

import com.quaretro.BasePresenter;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.network.PatientKitApiObservables;

public class SymptomsPresenter extends BasePresenter<UIUpdateListener> {

    public void fetchPatientSymptomList(){
        UIUpdateListener activity = getUiUpdateListener();
        // Does nothing when no view is bound.
        if (activity != null) {
            activity.showLoading(true);
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().fetchPatientSymptomsList().subscribe(getSubscriber(activity)));
        }
    }
}
