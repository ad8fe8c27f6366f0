/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): one change between two results
 * of a query. Applied in list order, the indexes turn the old result into the new one (removals
 * first, then each document put at its new place), which is how FirebaseUI's FirestoreArray reads
 * them.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    private DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        List<QueryDocumentSnapshot> current = new ArrayList<>(before);
        for (int i = 0; i < current.size(); ) {
            if (indexOf(after, current.get(i).getId()) < 0) {
                changes.add(new DocumentChange(Type.REMOVED, current.remove(i), i, -1));
            } else {
                i++;
            }
        }
        for (int i = 0; i < after.size(); i++) {
            QueryDocumentSnapshot document = after.get(i);
            int j = indexOf(current, document.getId());
            if (j < 0) {
                current.add(i, document);
                changes.add(new DocumentChange(Type.ADDED, document, -1, i));
            } else if (j != i || !current.get(j).data.equals(document.data)) {
                current.remove(j);
                current.add(i, document);
                changes.add(new DocumentChange(Type.MODIFIED, document, j, i));
            }
        }
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> documents, String id) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getId().equals(id)) return i;
        }
        return -1;
    }
}
