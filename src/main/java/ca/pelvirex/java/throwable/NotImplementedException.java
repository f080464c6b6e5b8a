package ca.pelvirex.java.throwable;

/** An operation that is not supported. */
public class NotImplementedException extends RuntimeException {

	/**
	 * Without a message, getMessage() returns null.
	 */
	public NotImplementedException() {
	}

	public NotImplementedException(String message) {
		super(message);
	}
}
