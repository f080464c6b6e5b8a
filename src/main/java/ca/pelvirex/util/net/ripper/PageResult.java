package ca.pelvirex.util.net.ripper;

import java.util.Iterator;
import java.util.Map;

/**
 * A PageResult encapsulates the result of ripping a page (headers & body).
 *
 */
public class PageResult
{
	private String resultStr;
	private PageRipper forPage;
	private String body;
	private Map headers;

	/**
	 * Creates a new PageResult.
	 */
	public PageResult(PageRipper forPage, String resultStr, Map headers, String body)
	{
		this.resultStr = resultStr;
		this.forPage = forPage;
		this.headers = headers;
		this.body = body;
	}

	public String getResultStr()
	{
		return resultStr;
	}

	/**
	 * Returns the PageRipper that resulted in this page.
	 */
	public PageRipper getPageRipper()
	{
		return forPage;
	}

	public Map getHeaders()
	{
		return headers;
	}

	public String getBody()
	{
		return body;
	}

	/**
	 * Requires a non-null ripper and headers; results built with nulls make this throw.
	 */
	public String toString()
	{
		String result = forPage.getURL().toString()+" ---\n";
		result += "headers:\n";
		String currName = "";
		// Header keys may be null (the status line in URLConnection header maps), and the cast
		// accepts null.
		for(Iterator i = headers.keySet().iterator(); i.hasNext();)
		{
			currName = (String) i.next();
			result += " "+currName+": "+headers.get(currName)+"\n";
		}
		result += "body: "+body+"\n";
		result += "---";
		return result;
	}
}
