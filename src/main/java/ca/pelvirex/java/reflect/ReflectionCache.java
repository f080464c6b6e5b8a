/*
 * Keeps one instance per class in a static concurrent map. Each instance caches the constructors
 * already looked up, keyed by parameter type list, and makes them accessible so that non-public
 * constructors work. construct reports every failure as an InstantiationException.
 */
package ca.pelvirex.java.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Caches the constructors of one class. */
public class ReflectionCache {

	private static final Map<Class<?>, ReflectionCache> caches = new ConcurrentHashMap<Class<?>, ReflectionCache>();

	private final Class<?> type;

	private final Map<String, Constructor<?>> constructors = new ConcurrentHashMap<String, Constructor<?>>();

	private ReflectionCache(Class<?> type) {
		this.type = type;
	}

	public static ReflectionCache getCache(Class type) {
		return caches.computeIfAbsent(type, ReflectionCache::new);
	}

	public Object construct() throws InstantiationException {
		return construct(new Class[0], new Object[0]);
	}

	/** Builds an instance through the constructor taking exactly paramTypes. */
	public Object construct(Class[] paramTypes, Object[] args) throws InstantiationException {
		try {
			// The key is the text of the type array, e.g. "[class java.lang.String, int]"; an
			// empty array gives "[]".
			String signature = Arrays.toString(paramTypes);
			Constructor<?> constructor = constructors.get(signature);
			// Two threads may both look up and store the same constructor; the later put simply
			// replaces an equal entry.
			if (constructor == null) {
				constructor = type.getDeclaredConstructor(paramTypes);
				constructor.setAccessible(true);
				constructors.put(signature, constructor);
			}
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown by the constructor itself, so the message and cause
			// name the real failure.
			throw wrap(e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw wrap(e);
		}
	}

	private InstantiationException wrap(Throwable cause) {
		InstantiationException e = new InstantiationException("Cannot create " + type.getName() + ": " + cause);
		e.initCause(cause);
		return e;
	}
}
