/*
 * Rebuilds a URL from another one's protocol, host, port and file, appending name=value query
 * parameters joined by "&".
 */
package ca.pelvirex.util.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A convenience class to help create URL's filled out from other URL
 * objects.  it allow the addition of parameters to the query otherwise
 * difficult to add.
 *
 */
public class URLBuilder {
    private String protocol = null;
    private String host = null;
    private String user = null;
    private String pass = null;
    private int port = 80;
    private String file = null;

    /**
     * Each entry is already "name=value"; neither part is URL-encoded.
     */
    private List params = new ArrayList();

    public URLBuilder(URL base)
    {
        protocol = base.getProtocol();
        host = base.getHost();
        file = base.getFile();
        // getPort returns -1 when the base names no port, and the URL constructor then uses the
        // protocol's default, so the initial 80 is always replaced.
        port = base.getPort();
    }

    public void addParameter(String name, String value)
    {
        params.add(name + "=" + value);
    }

    public void addParameter(String name, int value)
    {
        params.add(name + "=" + value);
    }

    /**
     * With file "/s" and parameters a="x" then b=2, paramStr becomes "a=x&b=2" and the file part
     * "/s?a=x&b=2"; with no parameters the file is used unchanged.
     */
    public URL getURL() throws MalformedURLException {
        String paramStr = "";
        Iterator i = params.iterator();
        while(i.hasNext()) {
            paramStr += i.next();
            if (i.hasNext())
                paramStr += "&";
        }
        URL url = new URL(protocol, host, port, file +
                                 (paramStr != "" ?
                                  "?" + paramStr :
                                  ""));

        return url;
    }
}
