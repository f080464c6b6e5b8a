package ca.pelvirex.java.util;

import java.io.File;

public class Util {

	/** The parts joined by sep; null gives an empty string. */
	public static String concat(String[] parts, String sep) {
		return parts == null ? "" : String.join(sep, parts);
	}

	/** The fields of a comma separated value. */
	public static String[] stringToArray(String value) {
		// split drops trailing empty fields: "a,,b," gives a, an empty string, b.
		return value.split(",");
	}

	public static String lengthToString(long bytes) {
		return TextUtil.lengthToString(bytes);
	}

	/** Every platform but Windows counts as Linux. */
	public static boolean isLinux() {
		// Only a backslash separator counts as Windows, so macOS also returns true.
		return !"\\".equals(File.separator);
	}
}
