/*
 * Wraps a Date fixed at construction, either the current time or a given epoch-millisecond value,
 * with LONG_LONG_AGO at epoch zero, and renders it in full or as 24-hour HH:mm:ss through one
 * shared static formatter.
 */
package ca.pelvirex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    public static final DateTime LONG_LONG_AGO = new DateTime(0);
    private Date date;

    public DateTime() {
        date = new Date();
    }

    public DateTime(long time) {
        date = new Date(time);
    }

    public String toString() {
        return date.toString();
    }
    public static final SimpleDateFormat SHORT_FMT = new SimpleDateFormat("HH:mm:ss");

    public String getShort() {
        return SHORT_FMT.format(date);
    }

    public long getTime() {
        return date.getTime();
    }
}
