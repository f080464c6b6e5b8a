/*
 * Guesses the platform from the file separator: a backslash means Windows, and every other
 * separator is reported as Linux, including those of other Unix-like systems.
 */
package ca.pelvirex.os;

public class OS {

    public static final String PLATFORM_WINDOWS = "windows";
    public static final String PLATFORM_LINUX = "linux";

    public static String getPlatform() {
	if (System.getProperty("file.separator").equals("\\")) {
	    return PLATFORM_WINDOWS;
	} else {
	    return PLATFORM_LINUX;
	}
    }

    public static boolean isWindows() {
	return getPlatform().equals(PLATFORM_WINDOWS);
    }

    public static boolean isLinux() {
	return getPlatform().equals(PLATFORM_LINUX);
    }

}
