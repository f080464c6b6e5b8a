/*
 * Checked failure from ripping or processing a page, optionally carrying the underlying cause.
 */
package ca.pelvirex.util.net.ripper;

import ca.pelvirex.util.NestableException;

public class RipperException extends NestableException
{
	public RipperException(String message)
	{
		super(message);
	}

	public RipperException(String message, Throwable nested)
	{
		super(message, nested);
	}
}
