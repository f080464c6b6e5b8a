/*
 * Pins down how ParsedURL splits the scheme, user, password, host, port, path and query of several
 * URL shapes. It also checks how URLBuilder appends parameters and how URLInfo reports the parts
 * of non-http URLs. The last test checks what URLReader returns for a page served by LocalHttp.
 */
package ca.pelvirex.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/** ParsedURL, URLBuilder, URLInfo and URLReader. */
public class UrlHelpersTest {

	@Test
	public void parsedURLSplitsCommonURLs() {
		ParsedURL p = new ParsedURL("http://host:8080/path/x?a=1&b=2");
		assertEquals("http", p.protocol);
		assertEquals("host", p.host);
		assertEquals(8080, p.port);
		assertEquals("/path/x", p.path);
		assertEquals("1", p.params.get("a"));
		assertEquals(2, p.getIntParam("b", 0));

		// Without a port http gets 80, and without a path the path becomes "/".
		p = new ParsedURL("http://host");
		assertEquals("host", p.host);
		assertEquals(80, p.port);
		assertEquals("/", p.path);

		// A query straight after the port still leaves the path as "/".
		p = new ParsedURL("http://host:8080?a=1");
		assertEquals("host", p.host);
		assertEquals(8080, p.port);
		assertEquals("/", p.path);
		assertEquals("1", p.params.get("a"));

		// An "@" inside the query must not be read as the end of a user part.
		p = new ParsedURL("http://host:8080/p?mail=a@b");
		assertFalse(p.hasUser());
		assertEquals("host", p.host);
		assertEquals("a@b", p.params.get("mail"));

		p = new ParsedURL("ftp://u:p@h:21/x");
		assertEquals("u", p.user);
		assertEquals("p", p.passwd);
		assertEquals("h", p.host);
		assertEquals(21, p.port);
		assertEquals("/x", p.path);

		// A bare path parses as the file protocol with no host.
		p = new ParsedURL("/tmp/file");
		assertEquals("file", p.protocol);
		assertFalse(p.hasHost());
		assertEquals("/tmp/file", p.path);
	}

	@Test
	public void builderAndInfo() throws Exception {
		URLBuilder b = new URLBuilder(new URL("http://h:81/a"));
		assertEquals("http://h:81/a", b.getURL().toString());
		// The first parameter is joined with "?" and later ones with "&", giving "?x=1&y=z".
		b.addParameter("x", 1);
		b.addParameter("y", "z");
		assertEquals("http://h:81/a?x=1&y=z", b.getURL().toString());

		URLInfo info = new URLInfo("rmi://me:pw@server:1099/svc?q=1");
		assertEquals("rmi", info.getProtocol());
		assertEquals("server", info.getHost());
		assertEquals(1099, info.getPort());
		assertEquals("me", info.getUser());
		assertEquals("pw", info.getPassword());
		assertEquals("/svc", info.getPath());
		// A URL without a user part gives a null user.
		assertNull(new URLInfo("ssh://server/").getUser());
	}

	@Test
	public void readerReturnsTheLines() throws Exception {
		// The handler echoes the User-Agent header and the request target, so the test sees what
		// URLReader sent.
		try (LocalHttp server = new LocalHttp(26001, r -> LocalHttp.response("200 OK", "",
				"agent=" + r.headers.get("user-agent") + "\n" + r.target + "\n"))) {
			String read = URLReader.read("http://127.0.0.1:26001/page");
			// The result holds the status line and headers with LF endings, then a blank line, so
			// the body follows "\n\n".
			assertTrue(read, read.startsWith("HTTP/1.1 200 OK\n"));
			assertTrue(read, read.endsWith("\n\nagent=" + URLReader.USER_AGENT_IE55 + "\n/page\n"));
			// With no path in the URL, the request target sent is "/".
			read = URLReader.read("http://127.0.0.1:26001");
			assertTrue(read, read.endsWith("\n/\n"));
		}
	}
}
