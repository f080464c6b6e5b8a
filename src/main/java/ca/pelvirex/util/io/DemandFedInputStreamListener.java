package ca.pelvirex.util.io;

import java.io.IOException;

/** An object which responds to a request for more data by filling the given buffer
 * and returning the number of bytes added.
 */
public interface DemandFedInputStreamListener {

	/**
	 * Fills into starting at pos with at most len bytes and returns how many were written; the
	 * caller adds this directly to its position.
	 */
	public int onRequireMoreData(byte[] into, int pos, int len) throws IOException;
	
}
