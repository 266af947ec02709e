/*
 * Turns a six-digit code into a capture session link by calling the callable cloud function
 * captureCodeResolve. When no user is signed in, it signs in anonymously first. resolve is the
 * entry point; call sends {"code": digits}, reads the string fields u and s from a map result and
 * returns a Uri through Cb. On failure it passes either one of the two ERR constants or the raw
 * exception message.
 */
package com.BraneVel.RCAMCapture;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.util.HashMap;
import java.util.Map;

// 6 số → {u,s} qua function captureCodeResolve. Cần phiên ẩn danh (anon-first).
final class CaptureCodeResolver {

    private static final String TAG = "CaptureCode";
    /**
     * Callers compare these with equals, as CaptureLiteActivity does with ERR_TOO_MANY, so the
     * exact text is part of the contract.
     */
    static final String ERR_WRONG = "wrong code";
    static final String ERR_TOO_MANY = "too many tries";

    private CaptureCodeResolver() { }

    interface Cb {
        void onSuccess(Uri uri);
        void onFail(String err);
    }

    static void resolve(String digits, Cb cb) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // A failed anonymous sign-in reports the sign-in exception message, not ERR_WRONG, and
            // the function is never called.
            auth.signInAnonymously()
                    .addOnSuccessListener(r -> call(digits, cb))
                    .addOnFailureListener(e -> cb.onFail(e.getMessage()));
        } else {
            call(digits, cb);
        }
    }

    private static void call(String digits, Cb cb) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", digits);
        FirebaseFunctions.getInstance().getHttpsCallable("captureCodeResolve")
                .call(data)
                .addOnSuccessListener(res -> {
                    // A non-map result, or a missing, non-string or empty u or s, all end as
                    // ERR_WRONG.
                    Object raw = res.getData();
                    String u = null, s = null;
                    if (raw instanceof Map) {
                        Object vu = ((Map<?, ?>) raw).get("u");
                        Object vs = ((Map<?, ?>) raw).get("s");
                        if (vu instanceof String) u = (String) vu;
                        if (vs instanceof String) s = (String) vs;
                    }
                    if (u == null || u.isEmpty() || s == null || s.isEmpty()) {
                        cb.onFail(ERR_WRONG);
                        return;
                    }
                    // Both values go through Uri.encode, so a u of "a&b" becomes "a%26b" and
                    // cannot split the query into extra parameters.
                    cb.onSuccess(Uri.parse("https://capture-app.example/capture"
                            + "?u=" + Uri.encode(u) + "&s=" + Uri.encode(s)));
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "resolve fail: " + e.getMessage());
                    // RESOURCE_EXHAUSTED maps to ERR_TOO_MANY and NOT_FOUND to ERR_WRONG; every
                    // other error passes its message through, which may be null.
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException.Code c = ((FirebaseFunctionsException) e).getCode();
                        if (c == FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) { cb.onFail(ERR_TOO_MANY); return; }
                        if (c == FirebaseFunctionsException.Code.NOT_FOUND) { cb.onFail(ERR_WRONG); return; }
                    }
                    cb.onFail(e.getMessage());
                });
    }
}
