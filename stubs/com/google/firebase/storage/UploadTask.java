/*
 * Part of the stand-in for Cloud Storage (see FirebaseStorage): an upload.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** Nothing of a finished transfer is read here. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
