/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): receives snapshots.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
