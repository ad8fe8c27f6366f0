/*
 * Sends patient-kit requests through the shared PatientKitApiObservables instance and routes each
 * result to the bound UIUpdateListener. Every method follows the same steps: read the bound view,
 * do nothing if no view is bound, subscribe to the API observable with getSubscriber(view), and
 * pass the subscription to queueSubscriptionForRemoval. A view must be bound first, as
 * AddConditionDetailFragment does through bindView in onCreate.
 */
package com.quaretro.chat;

import com.quaretro.BasePresenter;
import com.quaretro.models.AddPatientRequest;
import com.quaretro.models.AuthUserRequest;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.SDKInitRequest;
import com.quaretro.network.PatientKitApiObservables;

public class ChatListPresenter extends BasePresenter<UIUpdateListener> {

    public ChatListPresenter() {
    }

    /**
     * Only this request sets the view's loading state before subscribing. The other three leave
     * any loader to their caller.
     */
    public void connectWithDoctor(GetDoctorRequest request) {
        UIUpdateListener view = getUiUpdateListener();
        if (view != null) {
            view.showLoading(true);
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().getDoctorObservable(request)
                    .subscribe(getSubscriber(view)));
        }
    }

    public void initSDK(SDKInitRequest request) {
        UIUpdateListener view = getUiUpdateListener();
        if (view != null) {
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().initSDK(request)
                    .subscribe(getSubscriber(view)));
        }
    }
    public void authSDKUser(AuthUserRequest request) {
        UIUpdateListener view = getUiUpdateListener();
        if (view != null) {
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().authenticateSDKUser(request)
                    .subscribe(getSubscriber(view)));
        }
    }

    public void addPatient(AddPatientRequest addPatientRequest) {
        UIUpdateListener view = getUiUpdateListener();
        if (view != null) {
            queueSubscriptionForRemoval(PatientKitApiObservables.getInstance().addPatient(addPatientRequest)
                    .subscribe(getSubscriber(view)));
        }
    }

}
