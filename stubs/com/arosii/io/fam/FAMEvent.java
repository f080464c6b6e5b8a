// Stand-in for com.arosii.io.fam.FAMEvent (FAM binding, not served). As in FAM, the filename is
// the absolute path for the monitored file or directory itself, and the bare name for an entry
// of a monitored directory.
package com.arosii.io.fam;

public class FAMEvent {
    private final FAMRequest request;
    private final int code;
    private final String filename;

    FAMEvent(FAMRequest request, int code, String filename) {
        this.request = request;
        this.code = code;
        this.filename = filename;
    }

    public int getCode() {
        return code;
    }

    public String getFilename() {
        return filename;
    }

    /** No monitor call with user data is used, so there is none to hand back. */
    public Object getUserdata() {
        return null;
    }

    public int requestID() {
        return request.id;
    }

    public String toString() {
        return "FAMEvent[req=" + request.id + " code=" + code + " file=" + filename + "]";
    }
}
