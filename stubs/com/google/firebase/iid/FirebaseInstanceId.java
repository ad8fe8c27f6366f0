/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served here): the push
 * server can't be had, so the token is one made once per install and FirebaseApp, kept in the
 * app's preferences.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String key = "token|" + app.getName();
        String token;
        synchronized (FirebaseInstanceId.class) {
            token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + app.getOptions().getGcmSenderId();
                prefs.edit().putString(key, token).commit();
            }
        }
        String result = token;
        return Tasks.forResult(() -> result);
    }
}
