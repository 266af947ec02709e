// Stand-in for Cloud Functions for Firebase: callable functions run in the process. The one server
// function, captureCodeResolve, works on the Firestore stand-in: it needs a signed-in user, finds the
// session document users/{u}/captureSessions/{s} whose "code" equals the digits, and answers {u, s};
// no match is NOT_FOUND, or RESOURCE_EXHAUSTED once 5 misses came in a row (a hit starts the count anew).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    private static final int MAX_MISSES = 5;
    private int misses;

    private FirebaseFunctions() { }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    synchronized Task<HttpsCallableResult> run(String name, Object data) {
        try {
            if (!"captureCodeResolve".equals(name)) {
                throw new FirebaseFunctionsException("No function " + name, FirebaseFunctionsException.Code.NOT_FOUND);
            }
            return Tasks.forResult(new HttpsCallableResult(captureCodeResolve(data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }

    private Map<String, Object> captureCodeResolve(Object data) throws FirebaseFunctionsException {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            throw new FirebaseFunctionsException("Sign in first", FirebaseFunctionsException.Code.UNAUTHENTICATED);
        }
        Object code = data instanceof Map ? ((Map<?, ?>) data).get("code") : null;
        for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.documentsIn("captureSessions").entrySet()) {
            String[] path = e.getKey().split("/");   // users/{u}/captureSessions/{s}
            if (path.length == 4 && "users".equals(path[0]) && code != null
                    && code.toString().equals(String.valueOf(e.getValue().get("code")))) {
                misses = 0;
                Map<String, Object> out = new HashMap<>();
                out.put("u", path[1]);
                out.put("s", path[3]);
                return out;
            }
        }
        if (++misses > MAX_MISSES) {
            throw new FirebaseFunctionsException("Too many tries", FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED);
        }
        throw new FirebaseFunctionsException("No session with that code", FirebaseFunctionsException.Code.NOT_FOUND);
    }
}
