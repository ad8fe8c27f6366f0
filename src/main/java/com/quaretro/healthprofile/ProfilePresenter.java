/*
 * Starts two patient requests through the shared PatientKitApiObservables instance and subscribes
 * each with the subscriber that getSubscriber builds for the current UI listener, handing the
 * subscription to queueSubscriptionForRemoval.
 */
package com.quaretro.healthprofile;

import com.quaretro.BasePresenter;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.models.EditProfileRequest;
import com.quaretro.network.PatientKitApiObservables;

public class ProfilePresenter extends BasePresenter<UIUpdateListener> {

    public void fetchPatientTagsList() {
        UIUpdateListener listener = getUiUpdateListener();
        // With no listener attached nothing is requested, so calls made while no view is attached
        // are dropped.
        if(listener != null) {
            listener.showLoading(true);
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance()
                    .fetchPatientTagsList()
                    .subscribe(getSubscriber(listener)));
        }
    }


    public void editPatient(EditProfileRequest model) {

        UIUpdateListener listener = getUiUpdateListener();
        if(listener != null) {
            // Unlike fetchPatientTagsList, no loading state is shown before this request starts.
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance()
                    .editPatient(model)
                    .subscribe(getSubscriber(listener)));
        }
    }


}
