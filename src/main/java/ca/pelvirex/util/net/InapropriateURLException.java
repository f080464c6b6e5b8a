/*
 * Checked exception whose message names the URL that could not be handled.
 */
package ca.pelvirex.util.net;

import java.net.URL;

public class InapropriateURLException extends Exception
{
	public InapropriateURLException(URL url)
	{
		super("Could not handle URL: "+url);
	}
}
