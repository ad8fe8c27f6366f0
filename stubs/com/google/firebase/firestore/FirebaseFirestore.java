/*
 * Stand-in for the Cloud Firestore client (com.google.firebase:firebase-firestore, not served
 * here). Each FirebaseApp gets one database held in memory: documents by path, collections and
 * sub-collections, set / merge / update, queries, and snapshot listeners that fire at once and on
 * every change, on the main thread as the real client does. The collections the app only reads
 * are seeded from firestore-seed.json (stubs/), a map of document path to fields.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final Map<FirebaseApp, FirebaseFirestore> INSTANCES = new IdentityHashMap<>();

    private final TreeMap<String, HashMap<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {
        seed();
    }

    public static FirebaseFirestore getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore firestore = INSTANCES.get(app);
        if (firestore == null) {
            firestore = new FirebaseFirestore();
            INSTANCES.put(app, firestore);
        }
        return firestore;
    }

    /**
     * The path is used as given here, while Firestore throws IllegalArgumentException for a
     * collection path with an even number of segments, since such a path names a document.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- the store ----

    synchronized HashMap<String, Object> read(String path) {
        return copyOf(documents.get(path));
    }

    synchronized void set(String path, HashMap<String, Object> data, boolean merge) {
        HashMap<String, Object> old = documents.get(path);
        if (merge && old != null) {
            HashMap<String, Object> merged = copyOf(old);
            Values.merge(merged, data);
            data = merged;
        }
        documents.put(path, data);
        changed(path);
    }

    /** Applies field-path updates to an existing document; false when there is none. */
    synchronized boolean update(String path, Map<String, Object> fields) {
        HashMap<String, Object> old = documents.get(path);
        if (old == null) return false;
        HashMap<String, Object> data = copyOf(old);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Values.put(data, e.getKey(), Values.toStored(e.getValue()));
        }
        documents.put(path, data);
        changed(path);
        return true;
    }

    /** The documents directly in the query's collection that match it, in its order. */
    synchronized List<QueryDocumentSnapshot> run(Query query) {
        String prefix = query.path + "/";
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> e : documents.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0 && query.matches(e.getValue())) {
                result.add(new QueryDocumentSnapshot(e.getKey(), copyOf(e.getValue())));
            }
        }
        return query.orderAndLimit(result);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> copyOf(HashMap<String, Object> data) {
        return data == null ? null : (HashMap<String, Object>) Values.copy(data);
    }

    // ---- snapshot listeners ----

    synchronized ListenerRegistration watch(String documentPath, Query query, EventListener<?> listener) {
        Watch watch = new Watch(documentPath, query, listener);
        watches.add(watch);
        fire(watch);
        return watch;
    }

    private void changed(String documentPath) {
        String collection = documentPath.substring(0, documentPath.lastIndexOf('/'));
        for (Watch watch : new ArrayList<>(watches)) {
            if (documentPath.equals(watch.documentPath) || watch.query != null && collection.equals(watch.query.path)) {
                fire(watch);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fire(Watch watch) {
        Object snapshot;
        if (watch.documentPath != null) {
            HashMap<String, Object> now = documents.get(watch.documentPath);
            if (watch.fired && Objects.equals(now, watch.lastDocument)) return;
            watch.lastDocument = copyOf(now);
            snapshot = new DocumentSnapshot(watch.documentPath, copyOf(now));
        } else {
            List<QueryDocumentSnapshot> now = run(watch.query);
            List<DocumentChange> changes = DocumentChange.between(watch.lastResult, now);
            if (watch.fired && changes.isEmpty()) return;
            watch.lastResult = now;
            snapshot = new QuerySnapshot(now, changes);
        }
        watch.fired = true;
        mainThread.post(() -> {
            // The error argument is always null in this stub, as nothing here can fail, unlike
            // Firestore, whose listeners can receive a FirebaseFirestoreException such as
            // PERMISSION_DENIED.
            if (!watch.removed) ((EventListener) watch.listener).onEvent(snapshot, null);
        });
    }

    private final class Watch implements ListenerRegistration {
        final String documentPath;
        final Query query;
        final EventListener<?> listener;
        boolean fired;
        volatile boolean removed;
        HashMap<String, Object> lastDocument;
        List<QueryDocumentSnapshot> lastResult = new ArrayList<>();

        Watch(String documentPath, Query query, EventListener<?> listener) {
            this.documentPath = documentPath;
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    // ---- seed data ----

    @SuppressWarnings("unchecked")
    private void seed() {
        // Documents exist only in this object's memory, start from this resource (or empty when it
        // is missing) and are lost with the process, unlike Firestore, which keeps them on its
        // server and in a local cache.
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json")) {
            if (in == null) return;
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                documents.put(e.getKey(), (HashMap<String, Object>) fromJson(e.getValue()));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("firestore-seed.json could not be read", e);
        }
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) map.put(e.getKey(), fromJson(e.getValue()));
            return map;
        }
        if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        if (json.isJsonNull()) return null;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String number = p.getAsString();
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
    }
}
