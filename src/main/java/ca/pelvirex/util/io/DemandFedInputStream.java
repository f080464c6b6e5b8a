package ca.pelvirex.util.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Category;

public class DemandFedInputStream extends InputStream {
    private static Category log = Category.getInstance(DemandFedInputStream.class.getName());

    /**
     * Public and mutable, but BUFFER_SIZE and WATER_MARK are computed once from its initial value,
     * so later changes do not rescale them.
     */
    public int READ_SIZE = 8*1024;

	public int BUFFER_SIZE = READ_SIZE * 4;

	public int WATER_MARK = READ_SIZE * 2;
	
	private DemandFedInputStreamListener listener;

	private byte[] buffer = null;

	private int internalPos = 0;

	private int readPos = 0;

	public DemandFedInputStream(DemandFedInputStreamListener listener) {
        this.listener = listener;
	}

	/**
	 * When fewer than WATER_MARK bytes are buffered, asks the listener for up to READ_SIZE more at
	 * internalPos, then returns one byte. Never returns -1; the listener's result decides what is
	 * read.
	 */
	public int read() throws IOException {
        log.debug("DemandFedInputStream.read()");
        if(buffer == null)
            buffer = new byte[BUFFER_SIZE];

		// Equal positions count as empty: the listener is asked only below WATER_MARK, so the
		// buffer never fills completely.
		int dataSize = readPos <= internalPos ? internalPos - readPos : BUFFER_SIZE - readPos + internalPos;

		if (dataSize < WATER_MARK) {
		    // The listener writes into a contiguous range starting at internalPos, up to the end of
		    // the buffer; only the position is wrapped afterward.
		    internalPos += listener.onRequireMoreData(buffer, internalPos, Math.min(READ_SIZE, BUFFER_SIZE - internalPos));
			if (internalPos >= BUFFER_SIZE) {
				internalPos -= BUFFER_SIZE;
			}
		}
		int result = buffer[readPos++] & 0xff;
		if (readPos >= BUFFER_SIZE)
			readPos = 0;
		return result;
	}
}
