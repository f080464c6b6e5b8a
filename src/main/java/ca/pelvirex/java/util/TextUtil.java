package ca.pelvirex.java.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ca.pelvirex.util.Copy;

public class TextUtil {

	/** The elements joined by single spaces. */
	public static String arrayToString(String[] array) {
		return String.join(" ", array);
	}

	/** The time elapsed since start. */
	public static String sinceToString(long start) {
		return millisToString(System.currentTimeMillis() - start);
	}

	/** Replaces every occurrence of find in in with with, literally. */
	public static String replace(String find, String in, String with) {
		return in.replace(find, with);
	}

	/** mm:ss under an hour, else hh:mm:ss. */
	public static String millisToString(long millis) {
		long seconds = millis / 1000;
		// The test is on millis, not hours, so 3599999 gives 59:59 and 3600000 gives 01:00:00.
		if (millis < 3600000) {
			return String.format("%02d:%02d", seconds / 60, seconds % 60);
		}
		// Hours do not wrap at 24: 90000000 ms gives 25:00:00.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** A size with a decimal unit, e.g. 1234567 gives 1.2M. */
	public static String lengthToString(long bytes) {
		return Copy.lengthToString(bytes);
	}

	/** The words of a line, split at runs of whitespace. */
	public static List<String> stringToList(String line) {
		// Trimming first keeps an empty first word out; an empty or blank line still gives a list
		// holding one empty string.
		return new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
	}

	/** Pads s to width with padWith, in front when left, cutting a longer result to width (from the front when left) when truncate. */
	public static String pad(String s, int width, String padWith, boolean left, boolean truncate) {
		StringBuilder padding = new StringBuilder();
		// Padding grows by whole copies of padWith, so a longer padWith can pass width; truncate
		// trims the excess.
		while (s.length() + padding.length() < width) {
			padding.append(padWith);
		}
		String padded = left ? padding + s : s + padding;
		if (!truncate || padded.length() <= width) {
			return padded;
		}
		// Left truncation keeps the last width characters: pad("7", 3, "0", true, true) gives
		// "007", pad("12345", 3, " ", true, true) gives "345".
		return left ? padded.substring(padded.length() - width) : padded.substring(0, width);
	}

	/** The elements joined by sep. */
	public static String toString(Collection collection, char sep) {
		StringBuilder out = new StringBuilder();
		for (Object element : collection) {
			// The separator goes only between elements, so an empty collection gives an empty
			// string.
			if (out.length() > 0) {
				out.append(sep);
			}
			out.append(element);
		}
		return out.toString();
	}
}
