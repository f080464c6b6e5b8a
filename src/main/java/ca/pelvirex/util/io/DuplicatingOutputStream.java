/*
 * Forwards each write, flush and close to an original stream and then to a file stream, so the
 * file receives a copy of everything written. Each call reaches the original first, so an
 * exception from it skips the file stream.
 */
package ca.pelvirex.util.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Provides all data written to one stream to another without any confirmation
 * or error handling on the auxiliary stream.
 * 
 *
 */
public class DuplicatingOutputStream extends OutputStream {
    private OutputStream origOut;
    private FileOutputStream dupOut;

    public DuplicatingOutputStream(OutputStream origOut, FileOutputStream dupOut) {
        this.origOut = origOut;
        this.dupOut = dupOut;
    }

	public void write(byte[] toWrite) throws IOException {
		origOut.write(toWrite);
		dupOut.write(toWrite);
	}
	public void write(int b) throws IOException {
		origOut.write(b);
		dupOut.write(b);
	}
	
	public void close() throws IOException {
	    origOut.close();
	    dupOut.close();
	}
	
	public void flush() throws IOException {
	    origOut.flush();
	    dupOut.flush();
	}
	
	/**
	 * Overriding this sends a ranged write to each stream as one call rather than byte by byte.
	 */
	public void write(byte[] toWrite, int startPos, int count) throws IOException {
		origOut.write(toWrite, startPos, count);
		dupOut.write(toWrite, startPos, count);
	}
}
