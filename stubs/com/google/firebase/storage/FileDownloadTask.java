/*
 * Part of the stand-in for Cloud Storage (see FirebaseStorage): a download into a local file.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** Nothing of a finished transfer is read here. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
