/*
 * Retrofit interface for the account calls, each returning an RxJava Observable; the leading slash
 * on every path resolves it from the host of the base URL, which drops any path the base URL has.
 */
package com.fenvedex.app.network;

import com.fenvedex.app.model.LoginRequest;
import com.fenvedex.app.model.LoginResponse;
import com.fenvedex.app.model.LogoutResponse;
import com.fenvedex.app.model.SignupRequest;
import com.fenvedex.app.model.SignupResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface PregBuddyWebService {

    @POST("/user/signup")
    Observable<SignupResponse> register(@Body SignupRequest signupRequest);

    @POST("/user/login")
    Observable<LoginResponse> login(@Body LoginRequest loginRequest);

    @GET("/logout")
    Observable<LogoutResponse> logout();

}
