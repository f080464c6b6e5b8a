/*
 * Holds one location's size, used and available figures and prints them as readable lengths,
 * scaling kilobyte figures to bytes first. getFreeSpace picks a platform calculator and delegates
 * to it; only Linux has one (the df-based DF), and other platforms get an
 * IllegalArgumentException.
 */
package ca.pelvirex.os;

import ca.pelvirex.java.util.Util;
import ca.pelvirex.os.linux.DF;

import java.io.File;
import java.io.IOException;

public class DiskSpace {
    private Object unit;

    public static enum UnitSize {
	KB, B;
    }

    public String location;
    public long size;
    public long used;
    public long avail;

    public DiskSpace(String location, long size, long used, long avail,
	    UnitSize unitSize) {
	this.unit = unitSize;
	this.location = location;
	this.size = size;
	this.used = used;
	this.avail = avail;
    }

    @Override
    public String toString() {
	return location + " Size:" + toString(size) + " Used:" + toString(used)
		+ " Available:" + toString(avail);
    }

    /**
     * With KB units, 2048 becomes 2097152 bytes before Util.lengthToString formats it; B values
     * pass through unchanged.
     */
    private String toString(long len) {
	long val = len;
	if (unit == UnitSize.KB) {
	    val *= 1024;
	}
	return Util.lengthToString(val);
    }

    public static DiskSpace getFreeSpace(File fileValue) throws IOException {
	return getInstance().getDiskspace(fileValue);
    }

    private static DiskSpaceCalculator getInstance() {
	if (Util.isLinux()) {
	    return new DF();
	} else {
	    throw new IllegalArgumentException(
		    "DiskSpace is not supported on this platform.  Why not implement it now?");
	}
    }
}
