// Stand-in for Cloud Firestore (see FirebaseFirestore): a collection path.
package com.google.firebase.firestore;

public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }
}
