package ca.pelvirex.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConsoleReader extends BufferedReader {
	static {
		// Needs a native library named "pelvirex" on java.library.path to back read(); loading
		// happens once per class load and fails with UnsatisfiedLinkError if it is absent.
		System.loadLibrary("pelvirex");
        System.out.println("Loaded library: pelvirex");
	}

	public ConsoleReader() {
		super(new BufferedReader(new InputStreamReader(System.in)));
	}
	
	/**
	 * Implemented natively so single keystrokes can be read; NativeConsoleApplication treats 13 as
	 * end of line.
	 */
	public native int read() throws IOException;
}
