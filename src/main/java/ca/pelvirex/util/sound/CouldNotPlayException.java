/*
 * Exception that passes a message and a caught exception to NestableException.
 */
package ca.pelvirex.util.sound;

import ca.pelvirex.util.NestableException;

public class CouldNotPlayException extends NestableException {

	public CouldNotPlayException(String message, Exception e) {
		super(message, e);
	}

}
