// Stand-in for com.arosii.io.fam.FAMRequest (FAM binding, not served): one monitor request.
package com.arosii.io.fam;

public class FAMRequest {
    final int id;
    final String path;
    final boolean directory;

    FAMRequest(int id, String path, boolean directory) {
        this.id = id;
        this.path = path;
        this.directory = directory;
    }

    public int requestID() {
        return id;
    }
}
