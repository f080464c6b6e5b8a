package ca.pelvirex.java.notify.event;

/** Something that happened; printed as its message. */
public class Event {

	private final String message;

	public Event() {
		this(null);
	}

	public Event(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// An Event made without a message, e.g. new Event(), prints its class name.
		return message == null ? getClass().getName() : message;
	}
}
