/*
 * Static publish-subscribe hub: notify calls each subscriber's onEvent in subscription order on
 * the caller's thread. The copy-on-write list lets subscribe run during a notify without
 * disturbing that iteration.
 */
package ca.pelvirex.java.notify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ca.pelvirex.java.notify.event.Event;

/** A process-wide bus: every event goes to every subscriber. */
public class MessageBus {

	private static final List<Listener> subscribers = new CopyOnWriteArrayList<Listener>();

	public static void subscribe(Listener listener) {
		subscribers.add(listener);
	}

	public static void notify(Object sender, Event event) {
		for (Listener listener : subscribers) {
			listener.onEvent(sender, event);
		}
	}
}
