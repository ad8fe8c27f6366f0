/*
 * Part of the stand-in for Firebase Instance ID (see FirebaseInstanceId).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
