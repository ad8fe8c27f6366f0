/*
 * Builds the one Retrofit client for PatientKitWebService lazily, on the first getInstance call.
 * Its OkHttp interceptor passes every outgoing request through withSession. The base URL is read
 * from the API_URL string resource of QuareTro.firebaseApp's context, so that app must be set up
 * before the first request.
 */
package com.quaretro.network;

import android.text.TextUtils;
import android.util.Base64;

import com.quaretro.QuareTro;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import quaretro.com.quaretro.R;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the kit's Retrofit service. Its requests carry the kit's session as Basic credentials
 * "sdk_token:access_token", read from QuareTro on every request, so a token stored later goes
 * out at once.
 */
public class RetrofitManager {
    /**
     * In seconds; applied to both read and connect timeouts.
     */
    private static final int TIMEOUT = 120;

    /**
     * Null until the first getInstance call.
     */
    private static RetrofitManager retrofitProvider;
    private final PatientKitWebService mPatientKitRestApi;

    private RetrofitManager() {
        // The interceptor runs for each request, on the thread that executes it, so header values
        // are read fresh every time.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(withSession(chain.request())))
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        mPatientKitRestApi = new Retrofit.Builder()
                .baseUrl(QuareTro.firebaseApp.getApplicationContext().getString(R.string.API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()
                .create(PatientKitWebService.class);
    }

    /**
     * synchronized stops two threads from each building a client on the first call.
     */
    public static synchronized RetrofitManager getInstance() {
        if (retrofitProvider == null) {
            retrofitProvider = new RetrofitManager();
        }
        return retrofitProvider;
    }

    public PatientKitWebService getPatientKitWebService() {
        return mPatientKitRestApi;
    }

    private static Request withSession(Request request) {
        String sdkToken = QuareTro.getInstance().getSdkToken();
        String accessToken = QuareTro.getInstance().getAccessToken();
        // header replaces any Accept value the call itself set.
        Request.Builder builder = request.newBuilder().header("Accept", "application/json");
        // With both tokens null or empty, no Authorization header is sent. With one missing, its
        // side is empty: sdk "a" and access null give "a:" before encoding.
        if (!TextUtils.isEmpty(sdkToken) || !TextUtils.isEmpty(accessToken)) {
            String credentials = (sdkToken == null ? "" : sdkToken) + ":" + (accessToken == null ? "" : accessToken);
            // NO_WRAP keeps the Base64 text on one line. Default flags would add a newline, which
            // a header value cannot hold.
            builder.header("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }
        return builder.build();
    }
}
