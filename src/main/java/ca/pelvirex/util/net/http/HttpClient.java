/*
 * Sends GET and form POST requests through the package's own HttpURLConnection, keeping cookies
 * between requests and following 302 redirects, and returns either the connection or its body as a
 * String. Every request passes through getConnection, which adds a fixed User-Agent, caller
 * headers and a Cookie header from the stored set; the response then goes through readHeaders,
 * which stores Set-Cookie values and may replace the connection with one for the redirect target.
 * doGetAsFile instead uses the JDK's URL connection and, when a Cache is configured, stores the
 * download through it. Cookie and redirect state live on the instance, so one client carries one
 * browsing session.
 */
package ca.pelvirex.util.net.http;

import ca.pelvirex.java.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class HttpClient {

    public static final Logger log = Logger.getLogger(HttpClient.class);

    /**
     * Holds name=value strings in sorted order; addCookie keeps at most one entry per name.
     */
    public Collection cookies = new TreeSet();

    /**
     * Counts consecutive 302 responses across the nested calls of one request chain; readHeaders
     * resets it to zero once a non-redirect reply is reached.
     */
    private int redir = 0;

    /**
     * Loads or creates the cache in the given directory; without a cache doGetAsFile downloads
     * into the temporary directory.
     */
    public HttpClient(String cacheLocation) throws IOException {
        this();
        cache  = Cache.loadFrom( cacheLocation );
    }

    public HttpClient() {}

    public HttpClient( boolean useCache ) throws IOException {
        this();
        if( useCache ) {
            cache = Cache.getDefaultCache();
        }
    }

    /**
     * Null means doGetAsFile bypasses caching.
     */
    private Cache cache = null;

    public HttpURLConnection getGetConnection(String urlStr) throws IOException {
        return getGetConnection(urlStr, null);
    }

    public HttpURLConnection getGetConnection(String urlStr, Map requestProperties) throws IOException {
        HttpURLConnection conn = getConnection(urlStr, requestProperties);

        openConnection(conn);

        return readHeaders(conn);
    }

    public HttpURLConnection getPostConnection(String urlStr, Map fields) throws IOException {
        String content = "";

        // Fields are joined as name=value pairs in the map's iteration order, null values sent
        // empty and nothing encoded; for {a=1, b=null} the body is a=1&b=.
        Iterator i = fields.keySet().iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            content += key + "=" + ( (fields.get(key) != null) ? fields.get(key) : "" );
            if (i.hasNext()) {
                content += "&";
            }
        }

        return getPostConnection(urlStr, content.getBytes());
    }

    public HttpURLConnection getPostConnection(String urlStr, byte[] content) throws IOException {
        HttpURLConnection conn = getConnection(urlStr);

        // These must be set before openConnection, because connect writes the request line and all
        // headers at once.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", content.length + "");

        openConnection(conn);

        // The body goes straight onto the socket after the headers written by connect.
        BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());

        out.write(content);

        // flushed, not closed: closing would close the socket before the reply is read
        out.flush();

        if (log.isDebugEnabled()) {
            log.debug("");
            log.debug("\t" + new String(content));
        }

        conn = readHeaders(conn);

        log.debug("---");

        return conn;
    }

    private void openConnection(HttpURLConnection conn) throws IOException {
        conn.connect();
    }

    /** Stores the cookies and returns the connection whose content to read, following a 302. */
    private HttpURLConnection readHeaders(HttpURLConnection conn) throws IOException, MalformedURLException {
        // Reading the header map makes the connection parse the response, which also sets up the
        // input stream that getContent reads.
        Map properties = conn.getHeaderFields();
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            // The header name is matched without regard to case and only the part before the first
            // ';' is kept, so attributes such as path or expiry are dropped.
            if ((name!=null) && (name.toUpperCase().equals("SET-COOKIE"))) {
                Collection values = (Collection)properties.get(name);
                Iterator j = values.iterator();
                while (j.hasNext()) {
                    String fullStr = (String)j.next();
                    int pos = fullStr.indexOf(";");
                    String cookiesStr = fullStr;
                    if (pos > -1) {
                        cookiesStr = fullStr.substring(0, pos);
                    }
                    addCookie(cookiesStr);
                }
            }
        }

        int responseCode = conn.getResponseCode();
        if (responseCode == 302) {
            // Unlike the Set-Cookie check, this lookup needs the exact name Location.
            Collection loc = (Collection)properties.get("Location");
            if (loc == null) {
                throw new IOException("Error in headers.  Got 302 - Content Moved, but no Location header.");
            }

            String redirStr = (String)loc.iterator().next();
            log.debug("Redirecting to: " + redirStr);

            redir++;
            // The eleventh 302 in a row fails instead of being followed.
            if (redir>10) {
                throw new IOException("Too many redirects.");
            }

            // The target is resolved against the current URL so relative locations work; the
            // follow-up is always a GET with no extra request headers, and the nested call's
            // readHeaders follows any further redirect.
            conn = getGetConnection(new URL(conn.getURL(), redirStr).toString());
        }
        redir = 0;
        return conn;
    }

    public void addCookie(String cookiesStr) {
        // A cookie named n replaces the stored entry starting with n=; a string with no '=' after
        // its first character is added without replacing anything.
        int pos = cookiesStr.indexOf("=");
        if (pos > 0) {
            String cookieName = cookiesStr.substring(0,pos);
            Iterator k = cookies.iterator();
            while (k.hasNext()) {
                String curr = (String)k.next();
                if (curr.startsWith(cookieName + "=")) {
                    log.debug("Removed existing cookie: " + cookieName);
                    cookies.remove(curr);
                    // Stopping here avoids continuing the iteration after remove has changed the
                    // set.
                    break;
                }
            }
        }
        log.debug("Stored cookie: " + cookiesStr);
        cookies.add(cookiesStr);
    }

    protected HttpURLConnection getConnection(String urlStr) throws IOException {
        return getConnection(urlStr, null);
    }

    protected HttpURLConnection getConnection(String urlStr, Map requestProperties) throws IOException {
        HttpURLConnection conn = new ca.pelvirex.util.net.http.HttpURLConnection(urlStr);
        // Caller headers are set after the fixed User-Agent, so one passed under the same key
        // overrides it.
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.5) Gecko/20031212 Firebird/0.7");
        if (requestProperties != null) {
            Iterator i = requestProperties.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                conn.setRequestProperty(key, (String)requestProperties.get(key));
            }
        }

        // Stored cookies are sent as one header, for example a=1; b=2.
        if (cookies.size() > 0) {
            String cookiesStr = "";
            Iterator i = cookies.iterator();
            while (i.hasNext()) {
                cookiesStr += (i.next());
                if (i.hasNext()) {
                    cookiesStr += "; ";
                }
            }
            conn.setRequestProperty("Cookie", cookiesStr);
        }

        return conn;
    }

    public String getContent(HttpURLConnection conn) throws IOException {
        int contentLength = -1;

        // A missing header gives null, which parseInt rejects, leaving -1 so the body is read
        // until the stream ends.
        String lengthStr = conn.getHeaderField("Content-Length");
        try {
            contentLength = Integer.parseInt(lengthStr);
        } catch (NumberFormatException e) {
            // No need.
        }

        StringBuffer result = new StringBuffer(4096);
        InputStream in = new BufferedInputStream(conn.getInputStream());

        int actualRead;
        byte[] buffer = new byte[4096];
        // With a known length, exactly that many bytes are requested, in chunks of at most 4096.
        if (contentLength > -1) {
            while (contentLength > 0) {
                int toRead = (contentLength >  buffer.length) ? buffer.length : contentLength;
                actualRead = in.read(buffer, 0, toRead);
                result.append(new String(buffer, 0, actualRead));

                contentLength -= actualRead;
            }
        } else {
            actualRead = in.read(buffer);
            while (actualRead > 0) {
                result.append(new String(buffer, 0, actualRead));

                actualRead = in.read(buffer);
            }
        }

        String page = result.toString();

        // With debug logging on, the page is also written to a fixed file, and a failed write
        // there is ignored.
        if (log.isDebugEnabled()) {
            try {
                PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream("/tmp/fetched.html", false)));
                out.println(page);
                out.close();

                log.debug("Wrote raw html to: /tmp/fetched.html");
            } catch (IOException e) {
                // No need.
            }
        }

        return page;
    }

    public String doGetAsString(String url) throws IOException {
        return getContent(getGetConnection(url));
    }

    public String doGetAsString(String url, Map requestProperties) throws IOException {
        return getContent(getGetConnection(url, requestProperties));
    }

    public String doPostAsString(String url, Map fields) throws IOException {
        return getContent(getPostConnection(url, fields));
    }

    public String doPostAsString(String url, byte[] content) throws IOException {
        return getContent(getPostConnection(url, content));
    }

    public File doGetAsFile( URL url ) throws IOException {

        String fileName = url.getFile();
        // The kept name includes its leading slash, so /dir/report.pdf gives /report.pdf, which
        // File then places under the parent directory.
        int pos = fileName.lastIndexOf("/");
        if (pos > -1) {
            fileName = url.getFile().substring(pos);
        }

        File result;
        if ( cache == null ) {

            // The temporary file exists only to find the temporary directory.
            File tmp = File.createTempFile( "temp", "1" );
            tmp.delete();

            result = new File( tmp.getParentFile(), fileName );

            log.debug("Caching disabled.  Fetching from " + url + " to " + result.getAbsolutePath() );
            // This path uses java.net.URL directly, so neither cookies nor the User-Agent are
            // sent.
            IOUtil.copyAndClose( url.openConnection().getInputStream(),
                                 new FileOutputStream( result, false  ) );

        } else {

            log.debug( "Fetching into cache from: " + url );
            result = cache.addFrom( url ).getFile();
        }

        return result;
    }
}
