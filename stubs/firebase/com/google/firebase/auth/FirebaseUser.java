// Stand-in for Firebase Auth's user (see FirebaseAuth): the anonymous user; the app reads nothing from it.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() { }
}
