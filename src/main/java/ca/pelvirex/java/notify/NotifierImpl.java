package ca.pelvirex.java.notify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ca.pelvirex.java.notify.event.Event;

/** Delivers each event to every listener in turn before notify returns. */
public class NotifierImpl implements Notifier {

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public NotifierImpl() {
	}

	public NotifierImpl(Listener initialListener) {
		addListener(initialListener);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void notify(Event event) {
		notify(this, event);
	}

	/** Sends the event on under the given sender. */
	protected void notify(Object sender, Event event) {
		// A snapshot: a listener added during delivery misses this event. A listener that throws
		// stops delivery to the rest and reaches the caller.
		for (Listener listener : listeners) {
			listener.onEvent(sender, event);
		}
	}
}
