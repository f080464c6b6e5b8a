package ca.pelvirex.util.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A raw HTTP server on localhost for the tests: one request per connection, LF or CRLF lines. */
public class LocalHttp implements Closeable {

	public static class Request {
		/**
		 * The header map keys are lower-cased by the reader, so lookups must use names such as
		 * "user-agent".
		 */
		public String method, target, body = "";
		public final Map<String, String> headers = new HashMap<String, String>();
	}

	public interface Handler {
		String handle(Request request) throws Exception;
	}

	private final ServerSocket server;

	public LocalHttp(int port, Handler handler) throws IOException {
		// The backlog is 10, and the socket is bound to loopback only, so only local clients can
		// connect.
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					Request r = new Request();
					// A request line such as "GET /page HTTP/1.1" splits into method and target; a
					// line without a space throws, and the catch just drops the connection.
					String[] first = line(in).split(" ");
					r.method = first[0];
					r.target = first[1];
					// The loop stops at the blank line after the headers, and also at end of
					// stream, because line then returns "".
					for (String l = line(in); l.length() > 0; l = line(in)) {
						int c = l.indexOf(':');
						// A header line without a colon makes indexOf return -1; substring then
						// throws, and the connection is dropped.
						r.headers.put(l.substring(0, c).toLowerCase(), l.substring(c + 1).trim());
					}
					// Without Content-Length no body bytes are read and the body stays empty.
					int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
					// ISO-8859-1 maps each byte to exactly one char, so any body bytes survive the
					// round trip.
					r.body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
					// Leaving the try closes the socket after this write, which ends the response
					// as "Connection: close" announces.
					s.getOutputStream().write(handler.handle(r).getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					// next connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A whole response with Content-Length; extra headers are "Name: value\r\n" lines. */
	public static String response(String status, String headers, String body) {
		// body.length() counts chars, which equals the bytes sent because ISO-8859-1 writes one
		// byte per char; "moved" gives "Content-Length: 5".
		return "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body;
	}

	/**
	 * Reads up to LF and drops every CR, so both line endings give the same text; end of stream
	 * returns what was read, possibly "".
	 */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	@Override
	public void close() throws IOException {
		// Closing makes the blocked accept throw; the loop then sees isClosed and the thread ends.
		server.close();
	}
}
