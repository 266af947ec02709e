// Stand-in for Cloud Firestore: the server is a map of documents in memory, shared by the whole
// process, keyed by their slash-separated path. Reads and writes apply at once; results reach the
// listeners on the main thread through the real Play services Tasks.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    static final Map<String, Map<String, Object>> DOCS = new LinkedHashMap<>();

    private FirebaseFirestore() { }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    /** For the server side (the Functions stand-in): copies of the documents directly in a collection named id. */
    public static Map<String, Map<String, Object>> documentsIn(String collectionId) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        synchronized (DOCS) {
            for (Map.Entry<String, Map<String, Object>> e : DOCS.entrySet()) {
                String[] parts = e.getKey().split("/");
                if (parts.length >= 2 && parts[parts.length - 2].equals(collectionId)) {
                    out.put(e.getKey(), copyMap(e.getValue()));
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object o) {
        if (o instanceof Map) return copyMap((Map<String, Object>) o);
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) o) out.add(copy(e));
            return out;
        }
        return o;
    }

    static Map<String, Object> copyMap(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }
}
