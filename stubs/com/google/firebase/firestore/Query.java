/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore): an immutable query over one
 * collection with equality and "<=" filters (also on nested field paths such as "cp_list.42"),
 * orderBy in both directions and limit. As in Firestore, a filter matches only values of the same
 * type, and orderBy leaves out documents that lack the field.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return filtered(new Object[]{field, true, Values.toStored(value)});
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return filtered(new Object[]{field, false, Values.toStored(value)});
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, path, filters, o, limit);
    }

    /**
     * Any value is accepted here, with -1 meaning no limit and 0 giving an empty result, whereas
     * Firestore throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = firestore.run(this);
        return Tasks.forResult(new QuerySnapshot(documents, DocumentChange.between(new ArrayList<>(), documents)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return firestore.watch(null, this, listener);
    }

    private Query filtered(Object[] filter) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(filter);
        return new Query(firestore, path, f, orders, limit);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!Values.has(data, (String) filter[0])) return false;
            Object value = Values.get(data, (String) filter[0]);
            if (!Values.sameType(value, filter[2])) return false;
            int c = Values.compare(value, filter[2]);
            if ((Boolean) filter[1] ? c != 0 : c > 0) return false;
        }
        for (Object[] order : orders) {
            if (!Values.has(data, (String) order[0])) return false;
        }
        return true;
    }

    List<QueryDocumentSnapshot> orderAndLimit(List<QueryDocumentSnapshot> documents) {
        documents.sort((a, b) -> {
            for (Object[] order : orders) {
                int c = Values.compare(a.get((String) order[0]), b.get((String) order[0]));
                if (c != 0) return order[1] == Direction.DESCENDING ? -c : c;
            }
            // Ties break on ascending document id even after a descending orderBy, unlike
            // Firestore, whose implicit ordering by document name follows the direction of the
            // last orderBy.
            return a.getId().compareTo(b.getId());
        });
        return limit >= 0 && documents.size() > limit ? new ArrayList<>(documents.subList(0, (int) limit)) : documents;
    }
}
