/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served here):
 * each bucket is a folder under the app's files dir (firebase-storage/<bucket>/<path>), and a
 * file's download URL is its file:// URL. getReferenceFromUrl takes gs://<bucket>/<path> and
 * those download URLs.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    static final String FOLDER = "firebase-storage";

    final FirebaseApp app;
    private final String bucket;

    private FirebaseStorage(FirebaseApp app, String bucket) {
        this.app = app;
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage(app, app.getOptions().getStorageBucket());
    }

    /** The default app's storage in another bucket, given as gs://<bucket>. */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(FirebaseApp.getInstance(), Uri.parse(url).getAuthority());
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, bucket, "").child(location);
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if ("gs".equals(uri.getScheme()) && uri.getAuthority() != null) {
            return new StorageReference(this, uri.getAuthority(), "").child(uri.getPath() == null ? "" : uri.getPath());
        }
        String path = uri.getPath();
        int at = path == null || !"file".equals(uri.getScheme()) ? -1 : path.indexOf("/" + FOLDER + "/");
        if (at < 0) throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        String rest = path.substring(at + FOLDER.length() + 2);
        int slash = rest.indexOf('/');
        return new StorageReference(this, slash < 0 ? rest : rest.substring(0, slash), "")
                .child(slash < 0 ? "" : rest.substring(slash + 1));
    }

    File root() {
        return new File(app.getApplicationContext().getFilesDir(), FOLDER);
    }
}
