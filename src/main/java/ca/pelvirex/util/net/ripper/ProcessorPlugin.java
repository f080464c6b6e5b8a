/*
 * Run hooks plus a step that takes a page body and returns the body for the next plugin.
 */
package ca.pelvirex.util.net.ripper;

public interface ProcessorPlugin
{
	public void onBeginRun() throws RipperException;
	public void onEndRun() throws RipperException;
	public String process(String currBody, PageResult fromResult)
			throws RipperException;
}
