package com.BraneVel.RCAMCapture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the tests: seeds the stand-ins as the owner's app would, starts and reads screens. */
final class Run {

    private Run() { }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while CameraX and the executors work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Puts a session document in the Firestore stand-in and returns its capture link. */
    static Uri session(String u, String s, Object... fields) {
        FirebaseFirestore.getInstance().collection("users").document(u)
                .collection("captureSessions").document(s).set(map(fields));
        return Uri.parse("rcamcap://capture?u=" + u + "&s=" + s);
    }

    static ActivityController<CaptureHelperActivity> helper(Uri link) {
        ActivityController<CaptureHelperActivity> c = Robolectric.buildActivity(
                CaptureHelperActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        idle();
        return c;
    }
}
