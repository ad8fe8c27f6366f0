/*
 * Declares the kit's backend endpoints for Retrofit. Each POST sends its request object as the
 * JSON body, and each path is resolved against the base URL that RetrofitManager sets. Every
 * method except fcmToken returns an RxJava Observable that runs on subscribe. fcmToken returns a
 * Call, which the caller runs itself.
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
import com.quaretro.models.FcmTokenRequest;
import com.quaretro.models.FcmTokenResponse;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.PatientProfileListResponse;
import com.quaretro.models.SDKInitRequest;
import com.quaretro.models.SDKInitResponse;
import com.quaretro.models.Symptoms;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

/**
 * The kit's backend calls. Response bodies are parsed by Gson.
 */
public interface PatientKitWebService {

    /**
     * The paths begin with "/", so Retrofit resolves them from the host root and drops any path
     * part of the base URL.
     */
    @POST("/kit/init")
    Observable<SDKInitResponse> initSDK(@Body SDKInitRequest request);

    @POST("/kit/user/auth")
    Observable<AuthUserResponse> authenticateSDKUser(@Body AuthUserRequest request);

    @POST("/kit/patient/add")
    Observable<AddPatientResponse> addPatient(@Body AddPatientRequest request);

    @POST("/kit/patient/edit")
    Observable<EditProfileResponse> editPatient(@Body EditProfileRequest request);

    @POST("/kit/doctor")
    Observable<GetCurrentDoctorResponse> getDoctor(@Body GetDoctorRequest request);

    @POST("/kit/doctor/connect")
    Observable<DoctorConnectResponse> connectWithDoctor(@Body DoctorConnectRequest request);

    @GET("/kit/tags")
    Observable<PatientProfileListResponse> fetchPatientTagsList();

    /**
     * The response is a top-level JSON array, not an object with a wrapper field.
     */
    @GET("/kit/symptoms")
    Observable<ArrayList<Symptoms>> fetchPatientSymptomsList();

    /**
     * PatientKitApiObservables has no method for this one. The caller picks the thread by calling
     * execute or enqueue on the Call.
     */
    @POST("/kit/fcm_token")
    Call<FcmTokenResponse> fcmToken(@Body FcmTokenRequest request);
}
