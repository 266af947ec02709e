package com.BraneVel.RCAMCapture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * 1 chỗ cho toast của app — resId được đọc qua context.getString().
 *
 * - worker-safe: gọi từ luồng nền → tự post về Handler luồng chính.
 * - chuẩn hoá: 1 Toast giữ + huỷ cái cũ (không cộng dồn); chặn PHÁT LẠI y hệt trong {@link #DEDUPE_MS}
 *   ms (retry/poll liên tục không spam) — THAY ĐỔI MSG vẫn hiện ngay.
 */
public final class Notify {

    /**
     * Bound to the main looper when the class loads, so it can be posted to from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long DEDUPE_MS = 3000L;

    private static Toast current;
    private static String lastMsg;
    private static long lastAt;

    private Notify() { }

    public static void toast(Context ctx, CharSequence msg) {
        show(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static void toast(Context ctx, int resId) {
        show(ctx, safeGetString(ctx, resId), Toast.LENGTH_SHORT);
    }

    public static void toastLong(Context ctx, CharSequence msg) {
        show(ctx, msg, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context ctx, int resId) {
        show(ctx, safeGetString(ctx, resId), Toast.LENGTH_LONG);
    }

    private static void show(Context ctx, CharSequence msg, int duration) {
        // Null or empty messages are silently dropped. This includes a failed resource lookup.
        if (ctx == null || msg == null || msg.length() == 0) return;
        // Uses the application context so the toast does not keep an Activity reference.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;

        // Off the main thread, the call is reposted. The static fields below are only ever touched
        // on the main thread, so no locking is needed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> show(app, msg, duration));
            return;
        }

        long now = SystemClock.elapsedRealtime();
        String key = msg.toString();
        // The same text within 3000 ms is dropped even if the duration differs. A different text
        // shows at once.
        if (key.equals(lastMsg) && (now - lastAt) < DEDUPE_MS) return;

        // The previous toast is cancelled so toasts replace each other instead of queueing.
        if (current != null) current.cancel();
        current = Toast.makeText(app, msg, duration);
        current.show();
        lastMsg = key;
        lastAt = now;
    }

    private static String safeGetString(Context ctx, int resId) {
        try {
            return ctx.getString(resId);
        } catch (Exception e) {
            return null;
        }
    }
}
