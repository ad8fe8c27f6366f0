/*
 * Starts login and signup network calls for whichever UI listener is bound through BasePresenter.
 * Each method turns on the listener's loading state, subscribes with the subscriber BasePresenter
 * builds for that listener, and hands the subscription to queueSubscriptionForRemoval. With no
 * listener bound, nothing is sent.
 */
package com.fenvedex.app.presenter;

import com.fenvedex.app.model.LoginRequest;
import com.fenvedex.app.model.SignupRequest;
import com.fenvedex.app.network.PregBuddyApiObservables;
import com.fenvedex.app.ui.UIUpdateListener;

public class LoginPresenter extends BasePresenter<UIUpdateListener> {

    public void login(LoginRequest loginRequest){
        UIUpdateListener listener=getUiUpdateListener();
        if(listener!=null){
            listener.showLoading(true);
            queueSubscriptionForRemoval(PregBuddyApiObservables.getInstance().loginObservable(loginRequest).subscribe(getSubscriber(listener)));
        }
    }

    public void signUp(SignupRequest signupRequest){
        UIUpdateListener listener=getUiUpdateListener();
        if(listener!=null){
            listener.showLoading(true);
            queueSubscriptionForRemoval(PregBuddyApiObservables.getInstance().signUpObservable(signupRequest).subscribe(getSubscriber(listener)));
        }
    }



}
