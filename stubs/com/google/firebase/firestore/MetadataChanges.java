/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore). The in-memory store has no
 * pending writes, so both values give the same snapshots.
 */
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
