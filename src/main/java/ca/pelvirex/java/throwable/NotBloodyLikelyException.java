package ca.pelvirex.java.throwable;

/** Wraps an exception that cannot happen. */
public class NotBloodyLikelyException extends RuntimeException {

	/**
	 * The cause is kept, so its stack trace still shows beneath this one.
	 */
	public NotBloodyLikelyException(Throwable cause) {
		super(cause);
	}
}
