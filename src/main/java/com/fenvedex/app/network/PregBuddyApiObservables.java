/*
 * Singleton that turns the login and signup calls into Observables, which run the network call on
 * a new thread and deliver the result on the Android main thread. Nothing is sent until a caller
 * subscribes.
 */
package com.fenvedex.app.network;

import com.fenvedex.app.model.LoginRequest;
import com.fenvedex.app.model.LoginResponse;
import com.fenvedex.app.model.SignupRequest;
import com.fenvedex.app.model.SignupResponse;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PregBuddyApiObservables {

    private static PregBuddyApiObservables ourInstance = new PregBuddyApiObservables();

    private PregBuddyWebService mPregBuddyRestApi;


    private PregBuddyApiObservables() {
        mPregBuddyRestApi = RetrofitManager.getInstance().getPregBuddyWebService();
    }

    public static PregBuddyApiObservables getInstance() {
        return ourInstance;
    }

    public Observable<LoginResponse> loginObservable(LoginRequest loginRequest) {
        // The service is fetched again from RetrofitManager on each call rather than reused, so a
        // client rebuilt after the access token is stored is picked up.
        return RetrofitManager.getInstance()
                .getPregBuddyWebService()
                .login(loginRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());
    }

    public Observable<SignupResponse> signUpObservable(SignupRequest signupRequest) {
        return RetrofitManager.getInstance()
                .getPregBuddyWebService()
                .register(signupRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());
    }
}
