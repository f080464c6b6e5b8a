/*
 * Signals that a package could not be loaded, optionally wrapping the underlying cause.
 */
package ca.pelvirex.util.pkg;

import ca.pelvirex.util.NestableException;

public class PackageLoadException extends NestableException {

	public PackageLoadException(String message) {
		super(message);
	}

	public PackageLoadException(String message, Throwable nested) {
		super(message, nested);
	}
}
