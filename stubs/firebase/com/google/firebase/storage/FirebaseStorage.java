// Stand-in for Cloud Storage for Firebase: the bucket is a map of files in memory, shared by the
// whole process. Results reach the listeners on the main thread through the real Play services Tasks.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final Map<String, byte[]> FILES = new HashMap<>();

    private FirebaseStorage() { }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
