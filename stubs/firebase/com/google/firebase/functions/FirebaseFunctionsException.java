// Stand-in for Cloud Functions for Firebase (see FirebaseFunctions): a failed call and its code.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    public enum Code { NOT_FOUND, RESOURCE_EXHAUSTED, UNAUTHENTICATED }

    private final Code code;

    public FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
