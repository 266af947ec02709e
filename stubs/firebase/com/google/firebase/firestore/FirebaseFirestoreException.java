// Stand-in for Cloud Firestore (see FirebaseFirestore): a failed read or write and its code.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public enum Code { NOT_FOUND, PERMISSION_DENIED }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
