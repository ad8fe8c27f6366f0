/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): a document as read at one
 * moment; exists() is false for a missing one.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    final HashMap<String, Object> data;

    DocumentSnapshot(String path, HashMap<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A copy of the fields (nested maps are HashMaps), or null when the document is missing. */
    public Map<String, Object> getData() {
        return data == null ? null : (HashMap<String, Object>) Values.copy(data);
    }

    /** The value at a field path such as "medical_condition.condition_id". */
    public Object get(String field) {
        return data == null ? null : Values.copy(Values.get(data, field));
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, valueType);
    }
}
