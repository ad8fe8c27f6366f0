/*
 * Starts the connect-with-doctor and get-current-doctor API calls for the bound view. Each call
 * needs a bound view, reports loading to it, subscribes with a subscriber built for that view, and
 * queues the subscription with the base class for later removal.
 */
package com.quaretro.chat;

import com.quaretro.BasePresenter;
import com.quaretro.models.DoctorConnectRequest;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.network.PatientKitApiObservables;

public class AddDoctorCodePresenter extends BasePresenter<UIUpdateListener> {

    public void connectWithDoctor(DoctorConnectRequest req) {
        UIUpdateListener listener = getUiUpdateListener();
        // With no view bound the request is silently skipped and nothing reaches the screen.
        if (listener != null) {
            listener.showLoading(true);
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().connectWithDoctorObservable(req).subscribe(getSubscriber(listener)));
        }
    }

    public void getDoctor(GetDoctorRequest req) {
        UIUpdateListener listener = getUiUpdateListener();
        if (listener != null) {
            listener.showLoading(true);
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().getDoctorObservable(req).subscribe(getSubscriber(listener)));
        }
    }
}
