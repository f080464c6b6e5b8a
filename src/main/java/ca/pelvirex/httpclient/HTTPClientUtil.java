/*
 * Fetches documents over HTTP with the HTTPClient library. getPage calls the four-argument
 * getResponse, which passes an empty header map to the full getResponse. That method builds a
 * connection with cookie handling and optional basic authorization, sends a GET and rejects any
 * non-2xx status before the caller reads the body. The cookie policy call is static, so it applies
 * to every connection, not only this one.
 */
package ca.pelvirex.httpclient;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import ca.pelvirex.java.util.IOUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for getting documents via HTTPClient
 */
public class HTTPClientUtil
{
    /**
     * This <a href="http://www.ietf.org/rfc/rfc2616.txt">rfc2616 §14.13</a> header
     * @see <a href="http://www.ietf.org/rfc/rfc2616.txt">rfc2616 §4.4</a> 
     */
    public final static String HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * This <a href="http://www.ietf.org/rfc/rfc2616.txt">rfc2616 §14.43</a> header
     */
    public static String HEADER_USER_AGENT = "User-Agent";
    /**
     * The Firefox 2.0 user agent
     */
    public static String USER_AGENT_MOZ5LINUXFF =
    "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.12)"
    	+" Gecko/20080207 Ubuntu/7.10 (gutsy) Firefox/2.0.0.12";

    /**
     * Each map entry becomes an NVPair request header, in the map's iteration order. A null realm
     * skips authorization, and user and pass are then not used.
     */
    public static HTTPResponse getResponse(URL url, String authRealm, String user, String pass, Map<String, String> headers)
            throws IOException, ModuleException
    {
        System.out.println("Getting: " + url);
        // Accept cookies without consulting a policy handler.
        CookieModule.setCookiePolicyHandler(null);
        HTTPConnection         conn = new HTTPConnection(url);
        conn.addModule(CookieModule.class, 0);
        if (authRealm != null)
        {
            conn.addBasicAuthorization(authRealm, user, pass);
        }
        // Stays null when the map is empty, so Get receives no header array rather than an empty
        // one.
        NVPair[] headerAry = null;
        if (headers.size() > 0)
        {
            int count = 0;
            headerAry = new NVPair[headers.size()];
            for (String hdrKey : headers.keySet())
            {
                headerAry[count++] = new NVPair(hdrKey, headers.get(hdrKey));
            }
        }
        // getFile() already holds the path plus any query, so no query is passed separately.
        HTTPResponse            resp = conn.Get(url.getFile(),(String)null,headerAry);

        // The status is tested by its first decimal digit, so 200 through 299 pass, while 302 or
        // 404, for example, throw IOException.
        if (!(""+resp.getStatusCode()).startsWith("2"))
        {
            throw new IOException("Bad status: "+resp.getStatusCode()+" from: " + url);
        }

        return resp;
    }

    public static HTTPResponse getResponse(URL url, String authRealm, String user, String pass)
            throws IOException, ModuleException
    {
        Map<String, String> h = new HashMap<String, String>();

        return getResponse(url, authRealm, user, pass, h);
    }

    /**
     * Reads the whole response stream into a String only after getResponse's status check has
     * passed.
     */
    public static String getPage(URL url, String authRealm, String user, String pass)
        throws IOException, ModuleException
    {
        HTTPResponse resp = getResponse(url, authRealm, user, pass);
        return IOUtil.readFromStream(resp.getInputStream());
    }
}
