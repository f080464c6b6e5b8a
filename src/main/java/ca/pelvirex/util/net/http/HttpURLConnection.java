/*
 * Speaks a minimal HTTP/1.1 exchange over a plain socket. Callers set the method and request
 * headers, then call connect, which opens the socket and writes the request line and all headers
 * at once, and may then write a body through getOutputStream. The first call to getHeaderField,
 * getHeaderFields or getResponseCode parses the status line and headers from the socket, leaving
 * the body in the stream that getInputStream returns.
 */
package ca.pelvirex.util.net.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpURLConnection {

    private static final Logger log = Logger.getLogger(HttpURLConnection.class);

    private String method = "GET";
    private boolean doOutput = false;
    boolean resultParsed = false;

    private Map requestProperties = new HashMap();

    private Socket sock = null;
    private URL url = null;

    private OutputStream out = null;
    /**
     * After parsing, the null key maps to the status line as a String and each other name, matched
     * case-sensitively, maps to a list of its values.
     */
    private Map headers = new HashMap();

    /**
     * Null until the response has been parsed.
     */
    private InputStream in;

    public HttpURLConnection(String urlStr) throws MalformedURLException {
        this.url = new URL(urlStr);
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    /**
     * Valid only after connect; nothing reaches the socket until the caller writes to it.
     */
    public OutputStream getOutputStream() throws IOException {
        if (sock==null) {
            throw new IOException("Socket not connected.  Call connect() first.");
        }

        return out;
    }

    public URL getURL() {
        return url;
    }

    public Map getRequestProperties() {
        return requestProperties;
    }

    public String getRequestProperty(String name) {
        return (String)requestProperties.get(name);
    }

    public void connect() throws UnknownHostException, IOException {
        // Only plain http URLs are accepted.
        if (!url.getProtocol().toUpperCase().equals("HTTP")) {
            throw new IOException("Protocol is not http.  Could not connect.");
        }

        log.debug("----------------------------------------------");
        log.debug(url);
        log.debug("");

        // Port -1 means the URL gave none, so the protocol default is used.
        sock = new Socket(url.getHost(), (url.getPort() == -1) ? url.getDefaultPort() : url.getPort());

        out = sock.getOutputStream();

        PrintWriter printOut = new PrintWriter(new OutputStreamWriter(out));

        // The request target is the full URL, not just its path.
        String connStr = method + " " + url + " HTTP/1.1";
        log.debug(connStr);
        printOut.println(connStr);

        // always print host, even for http1.0 connections... mayne?
        requestProperties.put("Host", url.getHost() + ((url.getPort() == -1) ? "" : ":" + url.getPort()));

        // Header order follows the HashMap's iteration, so it is not fixed.
        Iterator i = requestProperties.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            log.debug(name + ": " + requestProperties.get(name));
            printOut.println(name + ": " + requestProperties.get(name));
        }

        log.debug("");
        printOut.println("");
        // Flushing sends the head of the request; any body follows through getOutputStream.
        printOut.flush();
    }

    public String getHeaderField(String name) throws IOException {

        parseResult();

        Collection values = (Collection)headers.get(name);
        if (values == null) {
            return null;
        }
        // Only the first value of a repeated header is returned.
        return "" + values.iterator().next();
    }

    private synchronized void parseResult() throws IOException {
        if (sock==null) {
            throw new IOException("Not yet connected, call Connect() first.");
        }

        if (!resultParsed) {
            in = new BufferedInputStream(sock.getInputStream());

            // Header lines are read from in itself, so the body stays in it for getInputStream
            String line = readLine();
            // Lines end at '\n', so each keeps its '\r'; trimming makes the blank separator line
            // end the loop and strips the '\r' from values.
            while ((line != null) && (line.trim().length()>0)) {
                log.debug(line);

                int pos = line.indexOf(":");
                if (pos<0) {
                    // A line without a colon, normally the status line, is stored under null, and
                    // a later such line would overwrite it.
                    headers.put(null, line);
                } else {
                    String name = line.substring(0, pos);

                    Collection values = (Collection)headers.get(name);
                    if (values == null) {
                        values = new ArrayList();
                    }
                    values.add(line.substring(pos+1).trim());
                    headers.put(name, values);
                }

                line = readLine();
            }
            log.debug("----------------------------------------------");

            resultParsed = true;
        }
    }

    /**
     * Returns null only when the stream is already at its end; otherwise returns the text up to
     * the next newline or to the end of the stream.
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while ((c >= 0) && (c != '\n')) {
            line.append((char)c);
            c = in.read();
        }
        return line.toString();
    }

    public Map getHeaderFields() throws IOException {
        parseResult();

        return headers;
    }

    public int getResponseCode() throws IOException {
        if (sock==null) {
            throw new IOException("Not yet connected, call Connect() first.");
        }
        parseResult();

        String statusLine = (String)headers.get(null);
        if (statusLine == null) {
            throw new IOException("Could not get result code... has there been a connection made?");
        }

        // For HTTP/1.1 302 Found the two spaces sit at 8 and 12, giving 302; a status line without
        // a reason phrase has no second space and is rejected.
        int startPos = statusLine.indexOf(" ");
        int endPos = statusLine.indexOf(" ", startPos + 1);
        if ((startPos<0) || (endPos < 0)) {
            throw new IOException("Could not parse response code from result: " + statusLine);
        }

        return Integer.parseInt(statusLine.substring(startPos + 1, endPos));
    }

    /**
     * Returns null before the response has been parsed.
     */
    public InputStream getInputStream() {
        return in;
    }
}
