/*
 * Part of the stand-in for Cloud Storage (see FirebaseStorage): an object path in a bucket.
 * Uploads and downloads copy files in the bucket's folder; their tasks complete at once, and a
 * missing object fails them.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, bucket, path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child);
    }

    private File file() {
        return new File(new File(storage.root(), bucket), path);
    }

    public UploadTask putBytes(byte[] bytes) {
        try (OutputStream out = open()) {
            out.write(bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public UploadTask putFile(Uri uri) {
        try (InputStream in = storage.app.getApplicationContext().getContentResolver().openInputStream(uri);
             OutputStream out = open()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException | RuntimeException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    private OutputStream open() throws IOException {
        File file = file();
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        return new FileOutputStream(file);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // A missing object fails the task with FileNotFoundException here and in getFile, whereas
        // Cloud Storage fails it with a StorageException whose code means the object was not
        // found.
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location " + this));
        return Tasks.forResult(Uri.fromFile(file));
    }

    public FileDownloadTask getFile(File destinationFile) {
        try {
            File file = file();
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location " + this);
            Files.copy(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
