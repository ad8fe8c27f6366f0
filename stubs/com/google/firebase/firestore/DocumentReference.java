/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): one document's path, with
 * writes, reads and a snapshot listener. Writes apply at once; their tasks are complete.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        firestore.set(path, Values.toDocument(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.set(path, Values.toDocument(data), options.merge);
        return Tasks.forResult(null);
    }

    /** Keys are field paths; fails with NOT_FOUND when the document doesn't exist. */
    public Task<Void> update(Map<String, Object> data) {
        if (firestore.update(path, data)) return Tasks.forResult(null);
        return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                FirebaseFirestoreException.Code.NOT_FOUND));
    }

    /** update(Map) with field paths and values given in pairs. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path, firestore.read(path)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(path, null, listener);
    }
}
