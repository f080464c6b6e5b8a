package ca.pelvirex.util.pkg;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * A list that can be returned as URLs.
 */
public interface URLList {

	/**
	 * @return the list as URLs
	 * @throws MalformedURLException
	 */
	public Collection<URL> asURLs()
			throws MalformedURLException;

	/**
	 * @return the size of the contained list.
	 */
	public int size();
}
