/*
 * Event carrying a Throwable. The one-argument form uses the throwable's text as the message, or
 * "null" for a null throwable.
 */
package ca.pelvirex.java.notify.event;

/** A failure, carrying its Throwable. */
public class ErrorEvent extends Event {

	public Throwable error;

	public ErrorEvent(Throwable error) {
		this(String.valueOf(error), error);
	}

	public ErrorEvent(String message, Throwable error) {
		super(message);
		this.error = error;
	}
}
