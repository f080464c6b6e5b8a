/*
 * Fetches an http URL over a raw socket with an HTTP/1.0 GET and returns the whole reply, status
 * line and headers included, as one string. The two shorter read overloads both end in the
 * three-argument one with the default user-agent constant.
 */
package ca.pelvirex.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.log4j.Category;

/**
 * A convinience class for reading the contents of a URL.
 */
public class URLReader
{
    private static final Category log =
        Category.getInstance(URLReader.class.getName());

    public static final String USER_AGENT_IE55 =
        "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0";

    public static String read(String src)
    throws IOException, MalformedURLException
    {
        return read(new URL(src));
    }

    public static String read(URL src)
        throws IOException
    {
        return read(src, USER_AGENT_IE55);
    }

    public static String read(URL url, String userAgent)
    throws IOException
    {
        log.debug("Connecting...");
        // The scheme is compared without regard to case; https and every other scheme fail with
        // MalformedURLException.
        if (! url.getProtocol().equalsIgnoreCase("http"))
            throw new MalformedURLException(
                "Only support HTTP protocol.");
        String host = url.getHost();
        if (host == null)
            throw new IllegalArgumentException("Invalid host specified.");

        // -1 means the URL named no port, so the HTTP default is used.
        int port = url.getPort();
        if (port == -1)
            port = 80;

        // getFile keeps the query, so it is sent as part of the request target.
        String filename = url.getFile();
        // A URL with only a host (or a query after it) asks for the root
        if (!filename.startsWith("/"))
            filename = "/" + filename;

        Socket socket = new Socket(host, port);

        BufferedReader in =
                new BufferedReader(
                    new InputStreamReader(
                    socket.getInputStream()));

        PrintWriter to = new
                PrintWriter(socket.getOutputStream());

        // Sends the request line, one User-Agent header and the empty line that ends the headers;
        // an HTTP/1.0 server closes the connection after its reply, which lets readLine return
        // null and end the loop.
        String req = "GET " + filename + " HTTP/1.0\n";
        log.debug("Sending req:" + req);
        to.print(req);
        to.print("User-Agent: " + userAgent + "\n\n");
        to.flush();

        String readStr = "";
        String currStr = in.readLine();

        // Each line is re-terminated with a bare newline, whatever line ending the server sent.
        while(currStr != null) {
            readStr += currStr + "\n";
            currStr = in.readLine();
        }

        socket.close();
        return readStr;
    }
}
