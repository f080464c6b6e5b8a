/*
 * Checks HttpClient and the Cache against local servers. HttpClient is tested on LocalHttp:
 * posting form fields and raw bytes, following a redirect with the cookie it set, and merging
 * added cookies. The Cache tests check that a cache reloaded from its directory finds its earlier
 * copies, and that a foreign .cache file is refused. The last test starts an HttpLikeSocketServer
 * whose handler counts connections in the client's session.
 */
package ca.pelvirex.util.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.util.net.LocalHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HttpClient over HttpURLConnection, Cache, HttpLikeSocketServer sessions. */
public class HttpClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postGetCookiesAndRedirect() throws Exception {
		// "/login" answers 302 with a session cookie holding the posted body and a Location of
		// "/home"; every other path echoes the method, target, host, cookie and body.
		try (LocalHttp server = new LocalHttp(26020, r -> {
			if (r.target.endsWith("/login")) {
				return LocalHttp.response("302 Found", "Set-Cookie: session=" + r.body + "; path=/\r\nLocation: /home\r\n", "moved");
			}
			return LocalHttp.response("200 OK", "", r.method + " " + r.target + " host=" + r.headers.get("host")
					+ " cookie=" + r.headers.get("cookie") + " body=" + r.body);
		})) {
			HttpClient client = new HttpClient();
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("user", "ann");
			fields.put("pw", "x");
			// The LinkedHashMap keeps field order, so the body is "user=ann&pw=x"; the redirect
			// becomes a GET of /home with an empty body and that body as session cookie, sent with
			// the full URL as target.
			assertEquals("GET http://127.0.0.1:26020/home host=127.0.0.1:26020 cookie=session=user=ann&pw=x body=",
					client.doPostAsString("http://127.0.0.1:26020/login", fields));

			// The added cookie is sent before the session cookie, as "lang=en; session=...".
			client.addCookie("lang=en");
			assertEquals("POST http://127.0.0.1:26020/echo host=127.0.0.1:26020 cookie=lang=en; session=user=ann&pw=x body=abc",
					client.doPostAsString("http://127.0.0.1:26020/echo", "abc".getBytes()));
			// Adding session=2 replaces the old session value while lang=en stays first.
			client.addCookie("session=2");
			assertTrue(client.doGetAsString("http://127.0.0.1:26020/p?q=1").startsWith("GET http://127.0.0.1:26020/p?q=1 host=127.0.0.1:26020 cookie=lang=en; session=2 "));

			// This is the package's own HttpURLConnection class, not the java.net one.
			HttpURLConnection conn = new HttpURLConnection("http://127.0.0.1:26020/p");
			conn.connect();
			assertEquals(200, conn.getResponseCode());
		}
	}

	@Test
	public void cachedPageIsFoundAfterARestart() throws Exception {
		File page = tmp.newFile("page.html");
		Files.write(page.toPath(), "v1".getBytes());
		String dir = tmp.newFolder("cache").getPath();

		Cache cache = Cache.loadFrom(dir);
		File cached = cache.addFrom(page.toURI().toURL()).getFile();
		assertEquals("v1", new String(Files.readAllBytes(cached.toPath())));
		// Saving writes the cache index so the next loadFrom on the same directory finds the
		// entry.
		Cache.save(cache);

		// a marker in the cached copy survives when the unchanged page is found cached again
		Files.write(cached.toPath(), "marker".getBytes());
		// The marker is still there afterwards, so finding the unchanged page again returns the
		// same file without rewriting it.
		cache = Cache.loadFrom(dir);
		assertEquals(cached, cache.addFrom(page.toURI().toURL()).getFile());
		assertEquals("marker", new String(Files.readAllBytes(cached.toPath())));

		// a changed page is fetched again
		Files.write(page.toPath(), "v2".getBytes());
		// Moving the modification time 5 s ahead makes the page read as newer than the cached
		// copy, so addFrom fetches it into the same file.
		page.setLastModified(page.lastModified() + 5000);
		cache.addFrom(page.toURI().toURL());
		assertEquals("v2", new String(Files.readAllBytes(cached.toPath())));
	}

	@Test(expected = InvalidClassException.class)
	public void cacheReadsOnlyItsOwnMetaFile() throws Exception {
		File dir = tmp.newFolder("other");
		Map<URL, File> other = new HashMap<URL, File>();
		other.put(new URL("http://h/"), new File("x"));
		// A plain HashMap serialized under the cache's meta file name must make loadFrom fail with
		// InvalidClassException.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, ".cache")))) {
			out.writeObject(other);
		}
		Cache.loadFrom(dir.getPath());
	}

	/** Counts the connections of its client in the session. */
	public static class CountingHandler extends HttpLikeSocketHandler {
		/**
		 * Reads "count" from the session (0 if absent), stores n+1, and prints "count n"; the
		 * auto-flushing println sends it at once, and an IOException is rethrown unchecked.
		 */
		@SuppressWarnings("unchecked")
		protected void handleSocketImpl() {
			try {
				Integer n = (Integer) getSession().getOrDefault("count", 0) + 1;
				getSession().put("count", n);
				new PrintWriter(getSocket().getOutputStream(), true).println("count " + n);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void sessionIsKeptPerClient() throws Exception {
		// The port is read from a system property, so it is cleared right after construction; the
		// handler class property stays set.
		System.setProperty("ca.pelvirex.util.net.SocketServer.port", "26021");
		System.setProperty("ca.pelvirex.util.net.http.HttpLikeSocketServer.handlerClass", CountingHandler.class.getName());
		HttpLikeSocketServer server = new HttpLikeSocketServer();
		System.clearProperty("ca.pelvirex.util.net.SocketServer.port");
		server.start();
		try {
			Thread.sleep(300);
			// Two connections from the same client give 1, then 2, so the session outlives a
			// connection.
			assertEquals("count 1", secondLine());
			assertEquals("count 2", secondLine());
		} finally {
			server.die();
		}
	}

	/**
	 * Expects the greeting "hello", skips the next line, and returns the one after it, which is
	 * the handler's output.
	 */
	private static String secondLine() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 26021)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("hello", in.readLine());
			in.readLine();
			return in.readLine();
		}
	}
}
