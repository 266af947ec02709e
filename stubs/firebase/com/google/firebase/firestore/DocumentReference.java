// Stand-in for Cloud Firestore (see FirebaseFirestore): reads and writes one document of the
// in-memory server. update() takes dotted field paths and applies FieldValue transforms.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(path + "/" + id);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.DOCS) {
            Map<String, Object> doc = FirebaseFirestore.DOCS.get(path);
            // The task is already complete when returned, where Firestore's get completes later,
            // once the read is served.
            return Tasks.forResult(new DocumentSnapshot(doc == null ? null : FirebaseFirestore.copyMap(doc)));
        }
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (FirebaseFirestore.DOCS) {
            Map<String, Object> doc = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : data.entrySet()) doc.put(e.getKey(), FieldValue.apply(null, e.getValue()));
            FirebaseFirestore.DOCS.put(path, doc);
        }
        // Also already complete, while Firestore completes a write's task only once the server
        // acknowledges it.
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> fields) {
        synchronized (FirebaseFirestore.DOCS) {
            Map<String, Object> doc = FirebaseFirestore.DOCS.get(path);
            if (doc == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
            }
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String[] keys = e.getKey().split("\\.");
                Map<String, Object> parent = doc;
                for (int i = 0; i < keys.length - 1; i++) {
                    if (!(parent.get(keys[i]) instanceof Map)) parent.put(keys[i], new LinkedHashMap<String, Object>());
                    parent = (Map<String, Object>) parent.get(keys[i]);
                }
                String last = keys[keys.length - 1];
                parent.put(last, FieldValue.apply(parent.get(last), e.getValue()));
            }
        }
        return Tasks.forResult(null);
    }
}
