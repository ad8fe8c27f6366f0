/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): stops a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
