package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

/** Receives events from a notifier. */
public interface Listener {

	/**
	 * MessageBus and NotifierImpl ignore the returned value.
	 */
	boolean onEvent(Object notifier, Event event);
}
