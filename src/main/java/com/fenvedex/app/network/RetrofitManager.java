/*
 * Holds the Retrofit service used for the API and decides when to rebuild it. getInstance builds a
 * new manager whenever the app reports no auth header set. Each build reads the stored access
 * token and, if there is one, adds an interceptor that puts a Basic Authorization header on every
 * request and sets the app's header flag. Once that flag is set, the same instance is kept.
 */
package com.fenvedex.app.network;

import android.util.Base64;

import com.fenvedex.app.R;
import com.fenvedex.app.TestApp;
import com.fenvedex.app.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    private static final int TIMEOUT = 120;

    private PregBuddyWebService mPregBuddyRestApi;
    private static RetrofitManager retrofitProvider;

    private RetrofitManager() {
        buildRestApi();
    }

    public static RetrofitManager getInstance() {
        TestApp mainApplication = TestApp.getInstance();

        // Rebuilt until the auth header has been applied to a request
        if (retrofitProvider == null || !mainApplication.isHeaderSet()) {

            synchronized (RetrofitManager.class) {
                if (retrofitProvider == null || !mainApplication.isHeaderSet()) {

                    // Before the header flag is set, every call creates a new manager and client,
                    // so a token stored after login is picked up by the next call.
                    retrofitProvider = new RetrofitManager();
                }
            }
        }
        return retrofitProvider;
    }

    public PregBuddyWebService getPregBuddyWebService() {
        return this.mPregBuddyRestApi;
    }

    private void buildRestApi() {

        TestApp mainApplication = TestApp.getInstance();

        OkHttpClient.Builder okHttpBuilder = getOkHttpBuilder();

        okHttpBuilder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        okHttpBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);

        mPregBuddyRestApi = new Retrofit.Builder()
                .baseUrl(mainApplication.getString(R.string.API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpBuilder.build())
                .build()
                .create(PregBuddyWebService.class);
    }

    private OkHttpClient.Builder getOkHttpBuilder() {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();


        final TestApp mainApplication = TestApp.getInstance();
        final String accessToken = mainApplication.getAccessToken();
        // With no token the client gets no interceptor, so requests carry no Authorization header
        // and the header flag is never set from here.
        if (accessToken == null || accessToken.isEmpty()) {
            return okBuilder;
        }
        String basic = "abcdef";
        // The credential is a fixed user part and the token joined by a colon, Base64-encoded with
        // NO_WRAP so that no line break ends up inside the header value.
        final String token = "Basic " + Base64.encodeToString((basic + ":" + accessToken).getBytes(), Base64.NO_WRAP);

        Interceptor addHeaderInterceptor = chain -> {
            Request request = chain.request();
            Request.Builder proceedRequestBuilder = request.newBuilder();
            proceedRequestBuilder.header("Authorization", token);
            proceedRequestBuilder.header("Accept", "application/json");
            proceedRequestBuilder.method(request.method(), request.body());
            Request proceedRequest = proceedRequestBuilder.build();
            if (!Utils.isNullOrEmpty(accessToken))
                mainApplication.setHeader(true);
            return chain.proceed(proceedRequest);
        };

        okBuilder.addInterceptor(addHeaderInterceptor);
        return okBuilder;
    }
}
