package ca.pelvirex.java.collection.pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A pool of idle instances; newInstance makes one when none is idle. */
public abstract class PoolImpl implements Pool {

	/** The idle instances. */
	protected List items = Collections.synchronizedList(new ArrayList());

	public PoolImpl() {
	}

	public PoolImpl(int primeCount) {
		// newInstance runs here before the subclass constructor body, so it must not rely on
		// subclass fields.
		prime(primeCount);
	}

	protected abstract Object newInstance() throws InstantiationException;

	public Object takeInstance() throws InstantiationException {
		// The lock keeps isEmpty and remove together, so no other thread empties the list in
		// between.
		synchronized (items) {
			if (!items.isEmpty()) {
				return items.remove(0);
			}
		}
		// Made outside the lock so creating one does not block other takers.
		return newInstance();
	}

	/** As takeInstance, with a failure thrown unchecked. */
	public Object takeInstanceQuiet() {
		try {
			return takeInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Not checked: an instance returned twice can be handed out twice.
	 */
	public void returnInstance(Object instance) {
		items.add(instance);
	}

	/** Creates count idle instances now. */
	public void prime(int count) {
		for (int i = 0; i < count; i++) {
			// The first failure stops priming; instances already made stay idle.
			items.add(create());
		}
	}

	private Object create() {
		try {
			return newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
