/*
 * Stand-in for FirebaseMessaging's topic calls (com.google.firebase:firebase-messaging is served
 * and supplies FirebaseMessagingService and RemoteMessage, but its FirebaseMessaging needs Google
 * Play services and the push server, so the pom leaves that class out). A subscription is recorded
 * in the app's preferences ("firebase_messaging", string set "topics").
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
            topics.add(topic);
            prefs.edit().putStringSet("topics", topics).commit();
        }
        return Tasks.forResult(null);
    }
}
