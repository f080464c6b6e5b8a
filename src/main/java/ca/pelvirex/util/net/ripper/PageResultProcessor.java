/*
 * Checks whether a ripped page applies to it, then handles it.
 */
package ca.pelvirex.util.net.ripper;

public interface PageResultProcessor
{
	public boolean canProcess(PageResult toProcess);
	public void process(PageResult toProcess) throws RipperException;
}
