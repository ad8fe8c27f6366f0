/*
 * Wraps each backend call of PatientKitWebService in the same threading. Each request is
 * subscribed on a new thread, and its values and errors are delivered on the Android main thread.
 * Callers use the one shared instance and subscribe themselves, because a Retrofit observable
 * sends nothing until it is subscribed.
 */
package com.quaretro.network;

import com.quaretro.models.AddPatientRequest;
import com.quaretro.models.AddPatientResponse;
import com.quaretro.models.AuthUserRequest;
import com.quaretro.models.AuthUserResponse;
import com.quaretro.models.DoctorConnectRequest;
import com.quaretro.models.DoctorConnectResponse;
import com.quaretro.models.EditProfileRequest;
import com.quaretro.models.EditProfileResponse;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.PatientProfileListResponse;
import com.quaretro.models.SDKInitRequest;
import com.quaretro.models.SDKInitResponse;
import com.quaretro.models.Symptoms;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The kit's calls as observables: each request runs on a new thread and its result arrives on the
 * main thread.
 */
public class PatientKitApiObservables {

    /**
     * Created when the class loads. The constructor does no work, so this costs nothing.
     */
    private static PatientKitApiObservables ourInstance = new PatientKitApiObservables();

    private PatientKitApiObservables() {
    }

    public static PatientKitApiObservables getInstance() {
        return ourInstance;
    }

    /**
     * Looked up on each call rather than kept, so RetrofitManager, and the Context it needs, is
     * built only when the first request is made.
     */
    private static PatientKitWebService service() {
        return RetrofitManager.getInstance().getPatientKitWebService();
    }

    /**
     * subscribeOn runs the subscription, and with it the HTTP call, on a fresh thread each time.
     * observeOn hands onNext, onError and onCompleted to the main thread, so subscribers may
     * update views directly.
     */
    private static <T> Observable<T> onMainThread(Observable<T> call) {
        return call.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
    }

    public Observable<SDKInitResponse> initSDK(SDKInitRequest request) {
        return onMainThread(service().initSDK(request));
    }

    public Observable<AuthUserResponse> authenticateSDKUser(AuthUserRequest request) {
        return onMainThread(service().authenticateSDKUser(request));
    }

    public Observable<AddPatientResponse> addPatient(AddPatientRequest request) {
        return onMainThread(service().addPatient(request));
    }

    public Observable<EditProfileResponse> editPatient(EditProfileRequest request) {
        return onMainThread(service().editPatient(request));
    }

    public Observable<GetCurrentDoctorResponse> getDoctorObservable(GetDoctorRequest request) {
        return onMainThread(service().getDoctor(request));
    }

    public Observable<DoctorConnectResponse> connectWithDoctorObservable(DoctorConnectRequest request) {
        return onMainThread(service().connectWithDoctor(request));
    }

    public Observable<PatientProfileListResponse> fetchPatientTagsList() {
        return onMainThread(service().fetchPatientTagsList());
    }

    /**
     * The symptoms endpoint answers with a bare JSON array, read into a list of Symptoms.
     */
    public Observable<ArrayList<Symptoms>> fetchPatientSymptomsList() {
        return onMainThread(service().fetchPatientSymptomsList());
    }
}
