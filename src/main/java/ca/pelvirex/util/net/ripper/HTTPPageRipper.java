/*
 * Fetches one page through a URLConnection and returns its response headers and text as a
 * PageResult. rip sends the default content type, the user agent and the caller's headers.
 * Subclasses can add a method and a path through getRequestHeader and a body through
 * getRequestBody, and can adjust the connection in beforeConnect. nextRipper names the class whose
 * instance Ripper runs after this page, and null ends the chain.
 */
package ca.pelvirex.util.net.ripper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class HTTPPageRipper implements PageRipper
{
	/**
	 * This is null when the two-argument constructor is used, so the chain ends after this page.
	 */
	private Class nextRipper;
	private static Logger log = Logger.getLogger(HTTPPageRipper.class);
	public static final String AGENT_MSIE55 = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0";
	public static final String AGENT_FIREBIRD61 = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.5a) Gecko/20030820 Mozilla Firebird/0.6.1";
	private static final String CONTENT_FORM_ENCODED = "application/x-www-form-urlencoded";
	protected URL url;
	protected Ripper owner;

	public HTTPPageRipper(Ripper owner, URL pageURL, Class nextRipper)
	{
		this(owner, pageURL);
		this.nextRipper = nextRipper;
	}

	public HTTPPageRipper(Ripper owner, URL pageURL)
	{
		this.owner = owner;
		url = pageURL;
	}

	public PageResult rip(Map headers) throws RipperException
	{
		// Open a URL connection & input stream
		URLConnection conn;
		String content = "";
		try
		{
			// A request header "METHOD /path HTTP/1.1" gives the method and the path on the
			// page's host.
			String requestHeader = getRequestHeader();
			String[] request = (requestHeader == null) ? null : requestHeader.split(" ");
			conn = (request == null) ? url.openConnection() : new URL(url, request[1]).openConnection();
			// The cast needs an HTTP URL, since only an HttpURLConnection has a request method.
			if(request != null)
			{
				((java.net.HttpURLConnection) conn).setRequestMethod(request[0]);
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Don't use a cached version of URL connection.
			conn.setUseCaches (false);
			conn.setAllowUserInteraction(false);

			conn.setRequestProperty("content-type", getContentType());
			conn.setRequestProperty("User-Agent", getUserAgent());

			// Caller headers come after the two defaults, and addRequestProperty adds to an
			// existing value rather than replacing it. Each value is turned into a String.
			for(Iterator i = headers.keySet().iterator(); i.hasNext();)
			{
				String currName = (String) i.next();
				String currVal = ""+headers.get(currName);
				log.debug("Added header:  "+currName+": "+currVal);
				conn.addRequestProperty(currName, currVal);
			}
			// The hook runs after all headers are set and before the body is written or the
			// connection opens, which is the last point where request settings can change.
			beforeConnect(conn);

			// Send the request body.
			String reqBody = getRequestBody();
			// getOutputStream connects implicitly, so once a body is sent the later connect() has
			// no further effect.
			if(reqBody != null)
			{
				PrintWriter out = new PrintWriter(
						new BufferedOutputStream(conn.getOutputStream()));
				out.println(reqBody);
				log.debug("Added request: "+reqBody);
				out.flush();
				out.close();
			}
			conn.connect();

			// Read the content
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
						new BufferedInputStream(
							conn.getInputStream())));
			// Every line gets "\n", so the original line endings are replaced.
			String val = in.readLine();
			while(val != null)
			{
				content += val+"\n";
				val = in.readLine();
			}
		}
		catch(IOException i)
		{
			throw new RipperException("IOException connecting to: "+url, i);
		}
		// The result string is left null; the headers come from the response.
		return new PageResult(this, null, conn.getHeaderFields(), content);
	}

	protected String getRequestBody()
	{
		return null;
	}

	protected String getRequestHeader()
	{
		return null;
	}

	protected void beforeConnect(URLConnection conn)
	{
		// Empty.
	}

	protected String getUserAgent()
	{
		return AGENT_FIREBIRD61;
	}

	protected String getContentType()
	{
		return CONTENT_FORM_ENCODED;
	}

	public URL getURL()
	{
		return url;
	}

	public Class nextRipper()
	{
		return nextRipper;
	}

	public String toString()
	{
		return HTTPPageRipper.class.getName()+" url:"+url.toString();
	}
}
