/*
 * Serves pages from a LocalHttp server on port 26030 that demands basic authentication with realm
 * "vault", and checks that HTTPClientUtil.getPage returns the body, keeps a cookie between calls
 * and turns a 404 into an IOException.
 */
package ca.pelvirex.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.pelvirex.util.net.LocalHttp;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;

/** getPage with basic authentication and a cookie, on the HTTPClient library. */
public class HTTPClientUtilTest {

	@Test
	public void getsAnAuthenticatedPageWithItsQueryAndCookie() throws Exception {
		String auth = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
		try (LocalHttp server = new LocalHttp(26030, r -> {
			// Any request without the right Authorization header gets a 401 naming the realm, so
			// getPage must answer the challenge.
			if (!auth.equals(r.headers.get("authorization"))) {
				return LocalHttp.response("401 Unauthorized", "WWW-Authenticate: Basic realm=\"vault\"\r\n", "no");
			}
			if (r.target.equals("/missing")) {
				return LocalHttp.response("404 Not Found", "", "gone");
			}
			// The body echoes the target with its query and the Cookie header, so the test can see
			// what was sent.
			return LocalHttp.response("200 OK", "Set-Cookie: visit=1; path=/\r\n",
					r.target + " cookie=" + r.headers.get("cookie"));
		})) {
			assertEquals("/p?a=b&c=d cookie=null",
					HTTPClientUtil.getPage(new URL("http://127.0.0.1:26030/p?a=b&c=d"), "vault", "ann", "secret"));
			// The cookie set by the first response comes back on the second call.
			assertEquals("/q cookie=visit=1",
					HTTPClientUtil.getPage(new URL("http://127.0.0.1:26030/q"), "vault", "ann", "secret"));
			try {
				HTTPClientUtil.getPage(new URL("http://127.0.0.1:26030/missing"), "vault", "ann", "secret");
				fail("a page that is not there is an IOException");
			} catch (IOException e) {
				assertEquals("Bad status: 404 from: http://127.0.0.1:26030/missing", e.getMessage());
			}
		}
	}
}
