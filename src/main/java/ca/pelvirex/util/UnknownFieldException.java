package ca.pelvirex.util;

/**
 * An excpetion that is thrown from methods sensitive
 * to fields not known in current construction or immediate
 * context
 */
public class UnknownFieldException extends Exception {
	/**
	 * The message is used as given.
	 */
	public UnknownFieldException(String message) {
		super(message);
	}
}
