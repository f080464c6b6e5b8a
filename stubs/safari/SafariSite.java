/*
 * Serves the sign-in form and the section pages from one HttpServer, with every request going
 * through handle, which refuses any Host header that does not start with the site's name. A
 * successful sign-in sets one flag for the whole server, not one per client. After that, any
 * request whose cookie contains JV=Key= gets the pages.
 */
package safari;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the online library site safari.informit.com that SafariRipper logs in to and rips.
 * A small web server on localhost, reached under the site's host name as an HTTP proxy
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT): "/" is the sign-in form, a POST to
 * /JVXSL.asp with usr and password signs in, and /JVXSL.asp?...xmlid=ISBN/SECTION serves the print
 * view of one section of a made-up book, to signed-in clients sending the JV session cookie only,
 * each page linking to the next section.
 * Usage: java safari.SafariSite PORT
 */
public class SafariSite {

	static final String HOST = "safari.informit.com";
	static final List<String> SECTIONS = Arrays.asList("pref01", "ch01", "ch02");
	private boolean signedIn = false;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		SafariSite site = new SafariSite();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", site::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (host == null || !host.startsWith(HOST)) {
			reply(ex, 404, "<html><body>Unknown host: " + host + "</body></html>");
		} else if (path.equals("/") && ex.getRequestMethod().equals("GET")) {
			reply(ex, 200, "<html><body><form method=\"POST\" action=\"/JVXSL.asp\">"
					+ "<input name=\"usr\"><input name=\"password\" type=\"password\">"
					+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
		} else if (path.equals("/JVXSL.asp") && ex.getRequestMethod().equals("POST")) {
			String form = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1).trim();
			if (param(form, "usr").isEmpty() || param(form, "password").isEmpty()) {
				reply(ex, 403, "<html><body>Sign in failed</body></html>");
			} else {
				signedIn = true;
				ex.getResponseHeaders().add("Set-Cookie", "JV=Key=" + param(form, "usr") + "; path=/");
				reply(ex, 200, "<html><body>Welcome to your bookshelf</body></html>");
			}
		} else if (path.equals("/JVXSL.asp") && query != null) {
			String xmlid = param(query, "xmlid");
			int slash = xmlid.indexOf('/');
			int section = SECTIONS.indexOf(xmlid.substring(slash + 1));
			if (!signedIn || cookie == null || !cookie.contains("JV=Key=")) {
				reply(ex, 403, "<html><body>Please sign in</body></html>");
			} else if (slash < 0 || section < 0) {
				reply(ex, 404, "<html><body>No such section: " + xmlid + "</body></html>");
			} else {
				String isbn = xmlid.substring(0, slash);
				String name = SECTIONS.get(section);
				StringBuilder page = new StringBuilder("<html><body><h1>Safari</h1>\n<hr size=\"1\">\n")
						.append("<b>Book ").append(isbn).append("</b>\n<hr size=\"1\">\n")
						.append("<h2>Section ").append(name).append("</h2>\n")
						.append("<img src=\"/images/").append(name).append(".gif\" border=\"0\">")
						.append("<p>Text of section ").append(name).append(".</p>\n<hr size=\"1\">\n");
				if (section + 1 < SECTIONS.size()) {
					page.append("<a href=\"/JVXSL.asp?x=1&amp;mode=print&amp;xmlid=").append(isbn).append('/')
							.append(SECTIONS.get(section + 1)).append("\">Next</a>\n");
				}
				reply(ex, 200, page.append("</body></html>").toString());
			}
		} else {
			reply(ex, 404, "<html><body>Not found</body></html>");
		}
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.ISO_8859_1);
			}
		}
		return "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
