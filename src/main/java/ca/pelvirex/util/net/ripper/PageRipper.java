/*
 * Fetches one page with the given headers and names the next ripper class.
 */
package ca.pelvirex.util.net.ripper;

import java.net.URL;
import java.util.Map;

public interface PageRipper
{
	public PageResult rip(Map headers) throws RipperException;
	public URL getURL();
	public Class nextRipper();
}
