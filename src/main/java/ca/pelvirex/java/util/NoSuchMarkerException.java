package ca.pelvirex.java.util;

/** A marker looked for is not there. */
public class NoSuchMarkerException extends Exception {
}
