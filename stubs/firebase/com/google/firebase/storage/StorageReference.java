// Stand-in for Cloud Storage for Firebase (see FirebaseStorage): one file of the in-memory bucket.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public Task<Void> putBytes(byte[] bytes, StorageMetadata metadata) {
        synchronized (FirebaseStorage.FILES) {
            FirebaseStorage.FILES.put(path, bytes.clone());
        }
        return Tasks.forResult(null);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        synchronized (FirebaseStorage.FILES) {
            byte[] bytes = FirebaseStorage.FILES.get(path);
            // A missing file fails with a plain Exception, here and in delete, where Cloud Storage
            // fails with a StorageException coded object-not-found.
            if (bytes == null) return Tasks.forException(new Exception("Object does not exist: " + path));
            if (bytes.length > maxDownloadSizeBytes) {
                return Tasks.forException(new IndexOutOfBoundsException("Object is larger than " + maxDownloadSizeBytes));
            }
            return Tasks.forResult(bytes.clone());
        }
    }

    public Task<Void> delete() {
        synchronized (FirebaseStorage.FILES) {
            if (FirebaseStorage.FILES.remove(path) == null) {
                return Tasks.forException(new Exception("Object does not exist: " + path));
            }
        }
        return Tasks.forResult(null);
    }
}
