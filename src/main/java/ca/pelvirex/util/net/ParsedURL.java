package ca.pelvirex.util.net;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Parses a URL into protocol, user, password, host, port, parms and path fragments.
 * 
 *  Does not parse anchors (reference position within the page loaded), instead adding them to the path.
 *  
 *  Parsing should be similar to Java's URL parsing, but takes a few liberties.
 *  
 *  First, Java's protocol must be one of it's know ones (ie: http).  If a protocol is unrecognizable, Java will throw an exception.
 *  Here any protocol is accepted.
 *  
 *  Port is *always* defaulted.
 *   
 * 
 *
 */
public class ParsedURL
{
	/**
	 * Keys are upper-cased protocol names, which makes the lookup case-insensitive.
	 */
	private static Map defaultPorts = new HashMap();
	
	/** Adds a default port for a given protocol.  Used if no other port is provided.
	 * 
	 *  Defaults are specified for "rmi", "ssh", "smtp", "ftp", "http" and "https"
	 * 
	 * @param protocol name to add the given port for (case insensitive)
	 * @param port - TCP port
	 */
	public static void addDefaultPort(String protocol, int port)
	{
		defaultPorts.put(protocol.toUpperCase(), new Integer(port));
	}
	
	static
	{
		addDefaultPort("rmi", 1099);
		addDefaultPort("ftp", 21);
		addDefaultPort("smtp", 25);
		addDefaultPort("ssh", 22);
		addDefaultPort("http", 80);
		addDefaultPort("https", 443);
	}
	
	
	public String protocol = "file";
	public String url;
	public String user = null;
	public String passwd = null;
	public String host = null;
	/**
	 * Always overwritten in the constructor from the protocol default.
	 */
	public int port = 80;
	public Map params = new HashMap();
	public String path = "/";

	
	public boolean hasUser(){ return user != null; }
	public boolean hasPassword(){ return passwd != null; }
	public boolean hasHost(){ return host != null; }
	/**
	 * A port is reported only when a host was parsed, since port is always defaulted.
	 */
	public boolean hasPort()
	{ 
		return hasHost();
	}
	private static int getDefaultPortFor(String protocol)
	{
		Integer dPort = (Integer)defaultPorts.get(protocol.toUpperCase());
		if (dPort != null)
			return dPort.intValue();
		// Unknown protocols default to 80.
		return 80;
	}
	
	public ParsedURL(String fromURL)
	{
		int pos;
		this.url = fromURL;
		//Grab the protocol
		pos = fromURL.indexOf(":");
		// pos > 0, so a leading ":" is not taken as a protocol.
		if (pos > 0)
		{
			this.protocol = fromURL.substring(0, pos);
			fromURL = fromURL.substring(pos + 1);
		}
		else
			this.protocol = "file";
		
		//Default the port
		this.port = getDefaultPortFor(this.protocol);

		//Strip the "//" before the user info, so it is not taken as part of the user
		boolean hasAuthority = fromURL.startsWith("//");
		if (hasAuthority)
			fromURL = fromURL.substring(2);

		//We should now have the username and perhaps password, ahead of any path or query
		pos = fromURL.indexOf("@");
		if ((pos > 0) && !fromURL.substring(0, pos).matches(".*[/?].*"))
		{
			String auth = fromURL.substring(0, pos);
			int colonPos = auth.indexOf(":");
			// Auth without a colon is neither stored nor stripped, so "u@" stays in the rest of
			// the URL.
			if (colonPos > 0)
			{
				this.user = auth.substring(0, colonPos);
				this.passwd = auth.substring(colonPos + 1);
				fromURL = fromURL.substring(pos + 1);
			}
		}

		//Host:Port
		if (hasAuthority)
		{
			pos = fromURL.indexOf("/");
			// A query straight after the host, or the end of a URL without a path, ends the host
			int queryPos = fromURL.indexOf("?");
			if ((queryPos >= 0) && ((pos < 0) || (queryPos < pos)))
				pos = queryPos;
			if (pos < 0)
				pos = fromURL.length();
			if (pos > 0)
			{
				String hostPort = fromURL.substring(0, pos);
				// The path keeps its leading "/"; a bare query gets the default path
				fromURL = (fromURL.startsWith("?", pos) ? "/" : "") + fromURL.substring(pos);

				pos = hostPort.indexOf(":");
				if (pos > 0)
				{
					this.host = hostPort.substring(0, pos);
					// A non-numeric port throws NumberFormatException from the constructor.
					this.port = Integer.parseInt(hostPort.substring(pos + 1));
				}
				else
					this.host = hostPort;
			}
		}

		//Do the path and params
		if (fromURL.length() > 0)
		{
			pos = fromURL.indexOf("?");
			// A "?" at position 0 is not a separator, so the whole rest becomes the path.
			if (pos > 0)
			{
				this.path = fromURL.substring(0, pos);
				fromURL = fromURL.substring(pos + 1);
			}
			else
			{
				this.path = fromURL;
				fromURL = "";
			}
		}
		
		//Parse the params
		while (fromURL.length() > 0)
		{
			pos = fromURL.indexOf("&");
			String paramStr = fromURL;
			if (pos > 0)
			{
				paramStr = fromURL.substring(0, pos);
				fromURL = fromURL.substring(pos + 1);
			}
			else
				fromURL = "";
			
			pos = paramStr.indexOf("=");
			
			//We allow params with a single character k=v
			if (pos > 0)
			{
				this.params.put(paramStr.substring(0,pos),paramStr.substring(pos+1));
			}
		}
	}
	
	public String toString()
	{
		String paramsStr = "";
		Iterator i=this.params.keySet().iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			paramsStr += key+"="+this.params.get(key);
			if (i.hasNext()) paramsStr += ", ";
		}
		return "protocol:"+this.protocol+(hasUser()?" user:"+this.user+" passwd:"+this.passwd:"")+
				(hasHost()?" host:"+this.host+" port:"+this.port:"")+" path:"+this.path+
				(this.params.isEmpty()?"":" params:"+paramsStr);
		
	}
	
	/** Require that the URL protocol is something (eg: "file"), throw a ParseException if this protocol is not found.
	 * 
	 * @param mustBe protocol that is expected (ie: http)
	 * 
	 * @throws ParseException if the protocol does NOT match what is provided.
	 */
	public void assertProtocol(String mustBe) throws ParseException
	{
		if (!mustBe.toUpperCase().equals(this.protocol.toUpperCase()))
			throw new ParseException("Error parsing URL: "+url+".  Protocol must be: "+mustBe+"  is: "+protocol,0);
	}
	/** Returns the given param, as an int, if possible.
	 * 
	 * @param name - of the param to retreive
	 * @param defaultVal
	 * @return int val of our value, or the default value
	 */
	public int getIntParam(String name, int defaultVal)
	{
		String value = (String)this.params.get(name);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				// Bad numbers throw instead of falling back to defaultVal.
				throw new RuntimeException("Error parsing int for param: "+name);
			}
		}
		else return defaultVal;
	}
}
