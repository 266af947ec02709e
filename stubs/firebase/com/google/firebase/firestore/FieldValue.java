// Stand-in for Cloud Firestore (see FirebaseFirestore): server-side transforms, applied for real
// by the in-memory server when a write carries them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FieldValue {

    private enum Kind { ARRAY_UNION, ARRAY_REMOVE, INCREMENT, SERVER_TIMESTAMP }

    private final Kind kind;
    private final List<Object> elements;
    private final long by;

    private FieldValue(Kind kind, List<Object> elements, long by) {
        this.kind = kind;
        this.elements = elements;
        this.by = by;
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, Arrays.asList(elements), 0);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, Arrays.asList(elements), 0);
    }

    public static FieldValue increment(long by) {
        return new FieldValue(Kind.INCREMENT, null, by);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null, 0);
    }

    /** The stored value once a written value (plain or a transform) meets the current one. */
    static Object apply(Object current, Object written) {
        if (!(written instanceof FieldValue)) return FirebaseFirestore.copy(written);
        FieldValue fv = (FieldValue) written;
        List<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        switch (fv.kind) {
            case ARRAY_UNION:
                for (Object e : fv.elements) if (!list.contains(e)) list.add(FirebaseFirestore.copy(e));
                return list;
            case ARRAY_REMOVE:
                list.removeAll(fv.elements);
                return list;
            case INCREMENT:
                // A double field is cut to a long here, where Firestore keeps floating-point
                // arithmetic.
                return (current instanceof Number ? ((Number) current).longValue() : 0L) + fv.by;
            default:
                // Stores the local clock's Date at the moment of the write, where Firestore stores
                // the server's time and reads it back as a Timestamp.
                return new Date();
        }
    }
}
