package ca.pelvirex.java.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	/** Copies everything from in to out and closes both. */
	public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even when the copy throws, because try-with-resources owns them.
		try (InputStream input = in; OutputStream output = out) {
			input.transferTo(output);
		}
	}

	/** Reads the whole stream into a String. */
	public static String readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyAndClose(in, out);
		// Bytes are decoded with the platform default charset.
		return out.toString();
	}

	public static File getTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
