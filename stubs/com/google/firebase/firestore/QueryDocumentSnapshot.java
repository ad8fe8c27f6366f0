/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): a document in a query result,
 * which always exists.
 */
package com.google.firebase.firestore;

import java.util.HashMap;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, HashMap<String, Object> data) {
        super(path, data);
    }
}
