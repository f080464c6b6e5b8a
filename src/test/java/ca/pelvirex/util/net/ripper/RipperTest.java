/*
 * Tests the ripper end to end against local HTTP servers. System properties pick the page-ripper
 * chain, the processors and the output file, then Ripper.run fetches each page and the test checks
 * the written file. Each test sets its properties before running and clears them in finally, so
 * later tests see none of them. page builds the HTML that every server returns, and the expected
 * outputs show that the compilers keep only the text between its second and third rule. The last
 * test runs HTMLFileCompiler through Application.launch by reflection and checks both its output
 * and its exit codes.
 */
package ca.pelvirex.util.net.ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.util.net.LocalHttp;
import ca.pelvirex.util.net.ripper.safari.SafariRipper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Ripper, SafariRipper against the stand-in site, HTMLFileCompiler. */
public class RipperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Puts text and an img tag between the second and third rule; page("x") holds <p>x<img
	 * src="a.gif">!</p>, and the compiled form the tests expect is <p>x!</p>.
	 */
	static String page(String text) {
		return "<html><hr size=\"1\">top<hr size=\"1\"><p>" + text + "<img src=\"a.gif\">!</p><hr size=\"1\">end</html>\n";
	}

	/**
	 * Fetches /one and passes SecondPage.class as the page that follows, which is why the output
	 * lists /one before /two.
	 */
	public static class FirstPage extends HTTPPageRipper {
		public FirstPage(Ripper owner) throws Exception {
			super(owner, new URL("http://127.0.0.1:26050/one"), SecondPage.class);
		}
	}

	/**
	 * Gives no following page class, so the chain ends after /two.
	 */
	public static class SecondPage extends HTTPPageRipper {
		public SecondPage(Ripper owner) throws Exception {
			super(owner, new URL("http://127.0.0.1:26050/two"));
		}
	}

	@Test
	public void ripperRipsAChainWithAConfiguredProcessor() throws Exception {
		File out = new File(tmp.getRoot(), "out.html");
		// Both page classes are listed, so a cookie set by the /one response must come back with
		// the /two request.
		System.setProperty("ca.pelvirex.util.net.ripper.Ripper.pageClasses", FirstPage.class.getName() + "," + SecondPage.class.getName());
		System.setProperty("ca.pelvirex.util.net.ripper.Ripper.processorClasses", "ca.pelvirex.util.net.ripper.safari.SafariBookCompiler");
		System.setProperty("ca.pelvirex.util.net.ripper.SaveToFileProcessor.saveTo", out.getPath());
		// Each response sets a cookie named s plus the target's length, so /one (4 characters)
		// sets s4=1; the body echoes the cookie header the request carried, which is null for the
		// first request.
		try (LocalHttp server = new LocalHttp(26050, r -> LocalHttp.response("200 OK",
				"Set-Cookie: s" + r.target.length() + "=1; path=/\r\n", page(r.target + " cookie=" + r.headers.get("cookie"))))) {
			new Ripper().run();
		} finally {
			System.clearProperty("ca.pelvirex.util.net.ripper.Ripper.pageClasses");
			System.clearProperty("ca.pelvirex.util.net.ripper.Ripper.processorClasses");
			System.clearProperty("ca.pelvirex.util.net.ripper.SaveToFileProcessor.saveTo");
		}
		String html = new String(Files.readAllBytes(out.toPath()));
		// The title comes from the compiler, and each page keeps only its middle text without the
		// image, in chain order.
		assertTrue(html, html.startsWith("<html><head><title>A Book</title><body>\n<table width=\"100%\">\n<p>/one cookie=null!</p>\n<p>/two cookie=s4=1!</p>\n</table>\n"));
		assertTrue(html, html.trim().endsWith("</center></body>"));
	}

	public static class SavePages extends PluggableProcessor {
		public SavePages() {
			// Has no plugins in code; the test's PluggableProcessor.plugins property names
			// SaveToFileProcessor as the plugin.
			super(null, HTTPPageRipper.class);
		}
	}

	@Test
	public void pluggableProcessorOpensAndClosesItsPlugins() throws Exception {
		File out = new File(tmp.getRoot(), "pages.html");
		// Ripper.url is set instead of pageClasses, and the only page saved is the one at this
		// address.
		System.setProperty("ca.pelvirex.util.net.ripper.Ripper.url", "http://127.0.0.1:26052/page");
		System.setProperty("ca.pelvirex.util.net.ripper.Ripper.processorClasses", SavePages.class.getName());
		System.setProperty("ca.pelvirex.util.net.ripper.PluggableProcessor.plugins", SaveToFileProcessor.class.getName());
		System.setProperty("ca.pelvirex.util.net.ripper.SaveToFileProcessor.saveTo", out.getPath());
		try (LocalHttp server = new LocalHttp(26052, r -> LocalHttp.response("200 OK", "", page(r.target)))) {
			new Ripper().run();
		} finally {
			for (String name : new String[] {"Ripper.url", "Ripper.processorClasses", "PluggableProcessor.plugins", "SaveToFileProcessor.saveTo"})
				System.clearProperty("ca.pelvirex.util.net.ripper." + name);
		}
		// The plugin writes the page exactly as served plus one newline, with no rewriting.
		assertEquals(page("/page") + "\n", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void safariRipperRipsTheBookFromTheStandInSite() throws Exception {
		// Named from the ripper's title constant in the working directory, not the temporary
		// folder, so finally deletes it.
		File out = new File(SafariRipper.TITLE_Andrew_Rollings_and_Ernest_Adams_on_Game_Design + ".html");
		com.sun.net.httpserver.HttpServer site = safari.SafariSite.start(26051);
		// Sends plain HTTP through the local site as a proxy, so the ripper's absolute URLs reach
		// it.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "26051");
		try {
			new SafariRipper().run();
			String html = new String(Files.readAllBytes(out.toPath()));
			// Sections come out in the order pref01, ch01, ch02, each as an h2 heading followed by
			// its text.
			assertTrue(html, html.contains("Text of section pref01.</p>\n\n\n<h2>Section ch01</h2>\n<p>Text of section ch01.</p>\n\n\n<h2>Section ch02</h2>"));
			assertTrue(html, !html.contains("<img") && html.contains("</table>"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			site.stop(0);
			out.delete();
		}
	}

	@Test
	public void htmlFileCompilerMergesSavedPagesInNameOrder() throws Exception {
		File dir = tmp.newFolder("pages");
		Files.write(new File(dir, "b.htm").toPath(), page("second").getBytes());
		// The img tag in a.html is never closed and runs into the rule; the expected output keeps
		// "first " and drops the rest. notes.txt has neither .htm nor .html and must be skipped.
		Files.write(new File(dir, "a.html").toPath(), "<hr size=\"1\">top<hr size=\"1\"><p>first <img src=\"broken\"<hr size=\"1\">".getBytes());
		Files.write(new File(dir, "notes.txt").toPath(), "not a page".getBytes());
		File out = new File(tmp.getRoot(), "book.html");
		assertEquals(0, launch(HTMLFileCompiler.class, "-d", dir.getPath(), "-o", out.getPath(), "-t", "My Book"));
		// a.html sorts before b.htm by name; the center line is removed before comparing, so its
		// content is not checked.
		assertEquals("<html><head><title>My Book</title><body>\n<table width=\"100%\">\n<p>first \n<p>second!</p>\n</table>\n",
				new String(Files.readAllBytes(out.toPath())).replaceAll("<center>.*\n", ""));
		// Without -d the program fails with exit code 1.
		assertEquals(1, launch(HTMLFileCompiler.class, "-o", out.getPath()));
	}

	/**
	 * launch is not public, so it is called by reflection with setAccessible; it returns the
	 * program's exit code.
	 */
	private static int launch(Class<?> type, String... args) throws Exception {
		Method launch = Application.class.getDeclaredMethod("launch", Class.class, String[].class);
		launch.setAccessible(true);
		return (Integer) launch.invoke(null, type, args);
	}
}
