/*
 * Copies an input stream to an output stream in 10240-byte chunks, wrapping both ends in buffered
 * streams and flushing after each chunk, and reports progress through the onCopy and onFinish
 * hooks that subclasses override. Source and target must be set, by the constructor or the
 * setters, before copy is called; a known length, from setLength or an HTTP Content-Length header,
 * turns on the percentage.
 */
package ca.pelvirex.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Copier {

	private BufferedInputStream from;
	private BufferedOutputStream to;
	private boolean closeOnFinish = false;
	private long len = -1;

	public Copier() {
		super();
	}

	public Copier(InputStream from, OutputStream to) {
		super();
		setFrom(from);
		setTo(to);
	}

	public void setCloseOnFinish() {
		closeOnFinish = true;
	}

	public void setLength(long bytes) {
		len = bytes;
	}

	public void copy() throws IOException {
		byte[] buff = new byte[10240];
		int numRead = from.read(buff);
		long total = 0;
		long start = System.currentTimeMillis();
		double bps = 0; // bits per second
		while (numRead > -1) {
			to.write(buff, 0, numRead);
			to.flush();
			total += numRead;

			// Bits per second over the whole copy so far, rounded to two decimals; e.g. 10240
			// bytes after 2 seconds gives 81920 / 2 = 40960.0.
			bps = (total * 8.0)
					/ ((System.currentTimeMillis() - start) / 1000.0);
			bps = Math.round(bps * 100.0) / 100.0;
			double pct = -1;
			// Percent to one decimal, only when a length is known: 1234 of 10000 bytes gives
			// round(123.4) / 10 = 12.3; otherwise -1 is passed on.
			if (len > 0)
				pct = Math.round((double) total / len * 100 * 10) / 10.0;

			onCopy(numRead, total, pct, bps);
			numRead = from.read(buff);

		}
		if (closeOnFinish)
			from.close();

		onFinish(total, bps, (System.currentTimeMillis() - start) / 1000.0);
	}

	protected void onFinish(long total, double bps, double timeInS) {
	}

	protected void onCopy(int numRead, long total, double percent, double bps) {
	}

	public void setFrom(InputStream from) {
		this.from = new BufferedInputStream(from);
	}

	public void setTo(OutputStream to) {
		this.to = new BufferedOutputStream(to);
	}

	public void setFrom(URL from) throws IOException {
		URLConnection conn = from.openConnection();
		if (conn instanceof HttpURLConnection) {
			String contentLength = conn.getHeaderField("Content-Length");
			System.out.println("Len: " + contentLength);
			try {
				// A missing header gives null, which parseLong rejects with NumberFormatException,
				// so len keeps its earlier value.
				this.len = Long.parseLong(contentLength);
			} catch (NumberFormatException numE) {
			}
		}
		setFrom(conn.getInputStream());
	}

	public void setTo(File to) throws FileNotFoundException {
		setTo(new FileOutputStream(to));
	}
}
