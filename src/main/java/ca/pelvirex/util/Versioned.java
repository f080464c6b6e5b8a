/*
 * Declares one method that reports a version as a String.
 */
package ca.pelvirex.util;

public interface Versioned {
	public String getVersion();
}
