/*
 * Runs the tiny line, HTTP and telnet servers on fixed local ports 25010 to 25014 and talks to
 * them through the matching clients, raw sockets and HttpURLConnection. Line-protocol replies come
 * back as lists of lines that begin with a status number, such as 100 for an answer, 500 for a
 * handler error and 404 for an unknown command. Each test stops its servers with die(), and those
 * ports must be free.
 */
package ca.pelvirex.util.io.tiny;

import static org.junit.Assert.*;

import ca.pelvirex.util.io.tiny.http.*;
import ca.pelvirex.util.io.tiny.telnet.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;

public class TinyServersTest {
    /**
     * Echoes each line until the stream ends. "fail" throws, which the client sees as a 500 line
     * carrying the message, and "quiet" sends back nothing.
     */
    public static class Echo extends TinyClientHandlerImpl {
        protected void doRun() throws IOException {
            for (String l = readLine(); l != null; l = readLine()) {
                if (l.equals("fail")) throw new IOException("asked to fail");
                if (!l.equals("quiet")) println("echo " + l);
            }
        }
    }

    @Test
    public void lineServerEchoesReportsErrorsTimesOutAndRestarts() throws Exception {
        TinySocketServer svr = new TinySocketServer(25010, Echo.class);
        svr.start();
        TinyClient c = new TinyClient("localhost", 25010);
        assertEquals(Arrays.asList("100: echo hi"), c.println("hi", true));
        assertEquals(Arrays.asList("500: asked to fail"), c.println("fail", true));
        c.disconnect();
        // After disconnect(), the next command connects again. "quiet" gets no reply, so the
        // one-second read timeout must raise an IOException.
        c.setReadTimeout(1000);
        try {
            c.println("quiet", true);
            fail("no answer within the read timeout");
        } catch (IOException expected) {
        }
        svr.die();
        // After die(), the server can start again on the same port, and the same client connects
        // to it anew.
        svr.start();
        assertEquals(Arrays.asList("100: echo again"), c.println("again", true));
        c.disconnect();
        svr.die();
    }

    /**
     * The error must come within 10 seconds as an ExecutionException wrapping an IOException; a
     * reply fails the test, and a TimeoutException propagates.
     */
    private static void assertFailsSoon(FutureTask<List<String>> f) throws Exception {
        try {
            f.get(10, TimeUnit.SECONDS);
            fail("no answer, so an error");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    /**
     * Sends the line on a thread of its own, so the test can act as the server while the client
     * waits.
     */
    private static FutureTask<List<String>> send(TinyClient c, String line) {
        FutureTask<List<String>> f = new FutureTask<List<String>>(() -> c.println(line, true));
        new Thread(f).start();
        return f;
    }

    @Test
    public void clientGivesEveryWaitingCommandItsError() throws Exception {
        try (ServerSocket ss = new ServerSocket(25013)) {
            FutureTask<List<String>> cut = send(new TinyClient("localhost", 25013), "x");
            Socket s = ss.accept();
            s.getOutputStream().write("partial".getBytes());
            Thread.sleep(1000);
            // With linger set to 0, close() resets the connection instead of ending it in order.
            s.setSoLinger(true, 0);
            s.close(); // connection reset in the middle of the reply
            assertFailsSoon(cut);
            // no reply within the read timeout: the command and the one queued behind it
            TinyClient c = new TinyClient("localhost", 25013);
            c.setReadTimeout(1000);
            FutureTask<List<String>> first = send(c, "one");
            // The pause lets "one" be sent before "two" is queued behind it.
            Thread.sleep(300);
            FutureTask<List<String>> queued = send(c, "two");
            assertFailsSoon(first);
            assertFailsSoon(queued);
        }
        // a context made with the four-argument constructor still reaches the error handler
        TinySocketServer svr = new TinySocketServer(25014, Echo.class) {
            protected TinyClientHandlerImpl.ClientServiceContext createContext(Socket s) throws Exception {
                return new TinyClientHandlerImpl.ClientServiceContext(this, s,
                    new BufferedReader(new InputStreamReader(s.getInputStream())), new PrintWriter(s.getOutputStream()));
            }
        };
        svr.start();
        TinyClient c = new TinyClient("localhost", 25014);
        c.setReadTimeout(3000);
        assertEquals(Arrays.asList("500: asked to fail"), c.println("fail", true));
        c.disconnect();
        svr.die();
    }

    /**
     * hits is static, so it counts calls to handleOp across all instances in this JVM. "boom"
     * throws, which the server turns into a 500.
     */
    public static class Counter extends OperationBasedHandler {
        static int hits;
        protected void handleOp(String op, HTTPRequest req, HTTPResponse resp) {
            if (op.equals("boom")) throw new IllegalStateException("boom");
            resp.setBody("op " + op + " hit " + (++hits));
        }
        protected void handleDefault(HTTPRequest req, HTTPResponse resp) {
            resp.setBody("root " + req.getFile());
        }
    }

    /**
     * For a status of 400 or above, the body is read from the error stream.
     */
    private static String body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes()).trim();
    }

    @Test
    public void httpServerAnswersValidHttpAndClientCaches() throws Exception {
        TinyHTTPDServer svr = new TinyHTTPDServer(25011);
        svr.addURLHandler("/count", Counter.class, "counts hits");
        svr.start();
        try {
            // A request with an op parameter goes to handleOp. A deeper path without one goes to
            // handleDefault, which gets the full path.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:25011/count?op=a").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("op a hit 1", body(c));
            c = (HttpURLConnection) new URL("http://localhost:25011/count/sub").openConnection();
            assertEquals("root /count/sub", body(c));
            c = (HttpURLConnection) new URL("http://localhost:25011/nothing").openConnection();
            // An unknown path gets a 404 whose page lists the registered handlers with their
            // descriptions.
            assertEquals(404, c.getResponseCode());
            assertTrue(body(c).contains("counts hits"));
            c = (HttpURLConnection) new URL("http://localhost:25011/count?op=boom").openConnection();
            assertEquals(500, c.getResponseCode());
            assertTrue(body(c).contains("boom"));
            // six bad requests: the pooled error handler of the 500 above comes round again
            for (String bad : new String[] {"GARBAGE\r\n\r\n", "GET / HTTP/1.0\r\nnoheader\r\n\r\n", "A\r\n\r\n", "B\r\n\r\n", "C\r\n\r\n", "D\r\n\r\n"}) {
                try (Socket s = new Socket("localhost", 25011)) {
                    s.getOutputStream().write(bad.getBytes());
                    String reply = new String(s.getInputStream().readAllBytes());
                    // Every bad request gets a 400, and its reply carries no text from the earlier
                    // 500.
                    assertTrue(reply, reply.startsWith("HTTP/1.1 400 Bad Request\r\n") && !reply.contains("boom"));
                }
            }
            File cache = Files.createTempDirectory("httpcache").toFile();
            System.setProperty("ca.pelvirex.util.io.tiny.http.TinyHTTPClient.cacheDir", cache.getPath());
            String first = TinyHTTPClient.get("http://localhost:25011/count?op=c").getBodyAsString();
            // Counter would count a second hit, so the same body shows that the second get was
            // answered from the cache.
            assertEquals(first, TinyHTTPClient.get("http://localhost:25011/count?op=c").getBodyAsString());
            assertTrue(first.startsWith("op c hit "));
            try {
                // An error status makes get throw instead of returning a page.
                TinyHTTPClient.get("http://localhost:25011/gone");
                fail("an error status is no page");
            } catch (IOException expected) {
            }
            // Only one file is cached for localhost, so the failed request left nothing in the
            // cache.
            assertEquals(1, new File(cache, "localhost").list().length);
            // A handler on "/" takes any path no other handler matches.
            svr.addURLHandler("/", Counter.class);
            c = (HttpURLConnection) new URL("http://localhost:25011/any/where").openConnection();
            assertEquals("root /any/where", body(c));
        } finally {
            svr.die();
        }
    }

    @Test
    public void telnetServerKeepsSessionAcrossPingsAndAnswersUnknown() throws Exception {
        TinyTelnetServer svr = new TinyTelnetServer(25012);
        svr.start();
        try {
            TelnetClient c = new TelnetClient("localhost", 25012, null);
            assertTrue(c.sendCommand("help", null).contains("100: ping: it's pongeriffic"));
            // Two pings in a row get the same reply over the one session.
            assertEquals(Arrays.asList("100: 200: ouch, quitit."), c.sendCommand("ping", null));
            assertEquals(Arrays.asList("100: 200: ouch, quitit."), c.sendCommand("ping", null));
            // An unknown command gets a 404 line that names the command but not its arguments.
            assertEquals(Arrays.asList("404: Command not understood: fly"), c.sendCommand("fly", new String[] {"away"}));
            assertEquals(Arrays.asList("100: Goodbye"), c.sendCommand("quit", null));
        } finally {
            svr.die();
        }
    }
}
