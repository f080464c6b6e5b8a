/*
 * Collects written bytes into a String, each byte becoming one char of equal value.
 */
package ca.pelvirex.util;

import java.io.IOException;
import java.io.OutputStream;

public class StringBufferOutputStream extends OutputStream {

	private String buffer = "";
	
	public void write(int b) throws IOException {
		buffer += new Character((char)b);
	}
	
	public String toString() {
		return buffer;
	}

}
