// Stand-in for com.arosii.io.fam.FAM, the Java binding of the FAM file alteration monitor daemon
// (not served by any registry). Only the members the project calls; the watching is done by
// FAMConnection on java.nio's WatchService.
package com.arosii.io.fam;

public class FAM {
    public static final int Changed = 1;
    public static final int Deleted = 2;
    public static final int StartExecuting = 3;
    public static final int StopExecuting = 4;
    public static final int Created = 5;
    public static final int Moved = 6;
    public static final int Acknowledge = 7;
    public static final int Exists = 8;
    public static final int EndExist = 9;

    public static FAMConnection open() {
        return new FAMConnection();
    }

    public static FAMConnection open(String appName) {
        return new FAMConnection();
    }
}
