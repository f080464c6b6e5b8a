package ca.pelvirex.java.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackUtil {

	/** The full stack trace as text. */
	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		// printStackTrace also writes causes and suppressed exceptions, which the framed version
		// leaves out.
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/** The throwable and at most maxFrames of its frames, one per line. */
	public static String getStackTrace(Throwable t, int maxFrames) {
		StringBuilder out = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		// A maxFrames of zero or less gives only t.toString(); causes are never added.
		for (int i = 0; i < frames.length && i < maxFrames; i++) {
			out.append("\n\tat ").append(frames[i]);
		}
		return out.toString();
	}
}
