package ca.pelvirex.util.io;

import ca.pelvirex.java.throwable.NotImplementedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Provides input and output streams between a client and this server.  Writes
 * from the server are buffered to be provided to the client, when the client is ready.  If buffer is full
 * the oldest characters in the buffer will be overwritten.
 */
public class CircularBufferedOutputStreamServer extends OutputStream {
    private byte[] buffer = null;
    private int internalPos = 0;
    
    /** Creates a buffered output stream with the given internal buffersize.
     */
    public CircularBufferedOutputStreamServer(int sizeInBytes) {
        buffer = new byte[sizeInBytes];
    }
    
    
	/**
	 * Copies count bytes into the ring at internalPos; if they run past the end, the part that
	 * fits goes first and the rest continues from index 0. Only one wrap is handled, so count must
	 * not exceed buffer.length. Nothing tracks readers, so unread data can be overwritten.
	 */
	public void write(byte[] toWrite, int startPos, int count) throws IOException {
        int left = buffer.length - internalPos;
        if(count > left) {
            System.arraycopy(toWrite, startPos, buffer, internalPos, left);
            startPos += left;
            internalPos = 0;
            count = count - left;
        } 
        System.arraycopy(toWrite, startPos, buffer, internalPos, count);
        internalPos+=count;
	}
	/**
	 * Single-byte writes are refused; callers must use the array form.
	 */
	public void write(int b) throws IOException {
		throw new NotImplementedException("Not implemented.  Call write(byte[],int,int) instead");
	}
	
	/**
	 * Each call returns a new reader starting at index 0 with its own position over the shared
	 * buffer.
	 */
	public InputStream getClientAsInputStream() {
	    return new ReadingInputStream();
	}
	
	/** Reader of messages from the wrapped buffer.
	 */
	public class ReadingInputStream extends InputStream {
	    int readingPos = 0;

		public int read() throws IOException {
	        throw new NotImplementedException("Calss read(byte[],int,int) instead.");
		}
		/**
		 * Returns at most count bytes. When readingPos is ahead of internalPos, the unread data
		 * runs to the end of the buffer, wraps, and continues from 0 up to internalPos. Equal
		 * positions count as empty, so a ring filled exactly to a full lap reads nothing.
		 */
		public int read(byte[] into, int startingFrom, int count) throws IOException {
			int result = 0;
			int avail = 0;
			int toRead = 0;
			//unread data wraps around the end of the buffer
			if(readingPos > internalPos) {
			    //have more data available than requested, no wrapping
			    avail = buffer.length - readingPos;
			    // Only a strictly larger tail is served without wrapping. If avail equals count,
			    // the read falls through, wraps to 0 and returns count.
			    if(avail > count) {
			        System.arraycopy(buffer, readingPos, into, startingFrom, count);
			        readingPos+=count;
			        return count;
			    }
			    //have less data available than requested
			    toRead = buffer.length - readingPos;
			    System.arraycopy(buffer, readingPos, into, startingFrom, toRead);
			    readingPos=0;
			    result = toRead;
			    count-=toRead;
			    startingFrom+=toRead;
			}
			avail = internalPos - readingPos;
			toRead = count > avail ? avail : count;
			System.arraycopy(buffer, readingPos, into, startingFrom, toRead);
			readingPos+=toRead;
			result+=toRead;
			return result;
		}
		/**
		 * Equal positions count as empty, as in read.
		 */
		public int available() throws IOException {
		    if(internalPos >= readingPos)
		        return internalPos - readingPos;
		    else
		        return buffer.length - readingPos + internalPos;
		}
	}
}
