/*
 * Part of the stand-in for the Realtime Database (see FirebaseDatabase): a path in the tree.
 * push() makes a child key that sorts by creation time; setValue writes the value's JSON form
 * (public fields of a POJO, or maps, lists and plain values) at the path, null removes it.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

public class DatabaseReference {

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** A child with a new 20-character key: 8 characters of the time in ms, then 12 random ones. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; i++, time >>>= 6) key.insert(0, KEY_CHARS.charAt((int) (time & 63)));
        for (int i = 0; i < 12; i++) key.append(KEY_CHARS.charAt(RANDOM.nextInt(64)));
        return child(key.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            JsonObject node = database.root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement next = node.get(parts[i]);
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    node.add(parts[i], next);
                }
                node = next.getAsJsonObject();
            }
            if (value == null) {
                node.remove(parts[parts.length - 1]);
            } else {
                node.add(parts[parts.length - 1], new Gson().toJsonTree(value));
            }
        }
        return Tasks.forResult(null);
    }
}
