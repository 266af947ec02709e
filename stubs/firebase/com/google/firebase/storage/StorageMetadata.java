// Stand-in for Cloud Storage for Firebase (see FirebaseStorage): a file's metadata, which the
// in-memory bucket does not keep.
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() { }

    public static class Builder {
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
