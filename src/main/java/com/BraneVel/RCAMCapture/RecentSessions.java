package com.BraneVel.RCAMCapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists the last sessions this phone has captured, so they can be reopened without
 * re-scanning. A session (u@s) is the reconnection credential, so it lives in private app
 * storage. The last known item name is stored as well.
 *
 * JSON array, newest first, capped at MAX.
 */
final class RecentSessions {

    private static final String PREFS = "recent_sessions";
    private static final String KEY = "list";
    private static final int MAX = 10;

    private RecentSessions() {}

    static final class Entry {
        final String code;   // short session number
        final String u, s;   // the real reconnection credential
        final String item;   // last known item name (may be empty)
        final long at;

        Entry(String code, String u, String s, String item, long at) {
            this.code = code; this.u = u; this.s = s; this.item = item; this.at = at;
        }

        /** The full capture Uri for this session. */
        Uri uri() {
            // Each value is encoded so that characters like & or = in u or s cannot split the
            // query.
            return Uri.parse("https://capture-host.example/capture?u="
                    + Uri.encode(u) + "&s=" + Uri.encode(s));
        }
    }

    static List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            // Missing or unparsable stored data ends in the catch, and an empty list is returned.
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String u = o.optString("u", ""), s = o.optString("s", "");
                // Entries without both credential parts cannot be reopened, so they are skipped.
                if (u.isEmpty() || s.isEmpty()) continue;
                out.add(new Entry(o.optString("c", ""), u, s,
                        o.optString("it", ""), o.optLong("at", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    static void save(Context ctx, String code, Uri sessionUri) {
        try {
            String u = sessionUri.getQueryParameter("u"), s = sessionUri.getQueryParameter("s");
            // Without both parameters there is nothing to reconnect with, so nothing is stored.
            if (u == null || u.isEmpty() || s == null || s.isEmpty()) return;
            List<Entry> cur = list(ctx);
            List<Entry> next = new ArrayList<>();
            // A re-saved session goes back on top with a fresh timestamp and an empty item name,
            // so any earlier item name is lost.
            next.add(new Entry(code, u, s, "", System.currentTimeMillis()));
            // Matching uses only the u and s pair; the short code plays no part.
            for (Entry e : cur) if (!(e.u.equals(u) && e.s.equals(s))) next.add(e); // dedupe, re-add on top
            write(ctx, next);
        } catch (Exception ignored) {}
    }

    /** Updates the stored item name of the matching session, writing only if it changed. */
    static void touchItem(Context ctx, String u, String s, String item) {
        try {
            List<Entry> cur = list(ctx);
            boolean changed = false;
            List<Entry> next = new ArrayList<>();
            for (Entry e : cur) {
                // Position and timestamp are kept. If the name is unchanged, changed stays false
                // and nothing is written.
                if (e.u.equals(u) && e.s.equals(s) && !e.item.equals(item)) {
                    next.add(new Entry(e.code, e.u, e.s, item, e.at));
                    changed = true;
                } else {
                    next.add(e);
                }
            }
            if (changed) write(ctx, next);
        } catch (Exception ignored) {}
    }

    static void remove(Context ctx, String u, String s) {
        try {
            List<Entry> cur = list(ctx);
            List<Entry> next = new ArrayList<>();
            for (Entry e : cur) if (!(e.u.equals(u) && e.s.equals(s))) next.add(e);
            // A smaller list means something matched; otherwise the write is skipped.
            if (next.size() != cur.size()) write(ctx, next);
        } catch (Exception ignored) {}
    }

    private static void write(Context ctx, List<Entry> entries) throws Exception {
        JSONArray a = new JSONArray();
        // Caps the stored list at MAX. Callers put the newest entry first, so anything past the
        // tenth (the oldest) is dropped here.
        for (int i = 0; i < entries.size() && i < MAX; i++) {
            Entry e = entries.get(i);
            JSONObject o = new JSONObject();
            o.put("c", e.code); o.put("u", e.u); o.put("s", e.s);
            o.put("it", e.item); o.put("at", e.at);
            a.put(o);
        }
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following list() sees the change.
        prefs(ctx).edit().putString(KEY, a.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
