/*
 * Setting whose value names classes, comma separated, which are loaded through the thread's
 * context class loader and checked against a required type. getClassValue loads the first name.
 * newInstance and getInstances build instances through ReflectionCache and turn construction
 * failures into ConfigurationException. A class that is not of the required type fails in load
 * with ConfigurationException.
 */
package ca.pelvirex.java.config.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.reflect.ReflectionCache;

/** A comma separated list of class names, optionally restricted to a required type. */
public class ClassConfigurationEntry extends ConfigurationEntry {

	/**
	 * load checks every class it loads against this type; Object.class, passed by the shorter
	 * constructors, accepts any class.
	 */
	private final Class<?> requiredType;

	public ClassConfigurationEntry(String name, String classNames, String description) {
		this(name, classNames, Object.class, description);
	}

	public ClassConfigurationEntry(String name, Class defaultClass, String description) {
		this(name, defaultClass.getName(), Object.class, description);
	}

	public ClassConfigurationEntry(String name, String className, Class requiredType, String description) {
		super(name, className, description);
		this.requiredType = requiredType;
	}

	public ClassConfigurationEntry(String name, Collection<Class<?>> defaultClasses, Class requiredType, String description) {
		this(name, names(defaultClasses), requiredType, description);
	}

	/**
	 * An empty collection gives the empty string, which getStringValues turns into no values at
	 * all.
	 */
	private static String names(Collection<Class<?>> classes) {
		List<String> names = new ArrayList<String>();
		for (Class<?> type : classes) {
			names.add(type.getName());
		}
		return String.join(",", names);
	}

	/** The first configured class. */
	public Class<?> getClassValue() throws ClassNotFoundException {
		List<String> names = getStringValues();
		// Reached when the value is empty or holds only commas and spaces, e.g. " , ".
		if (names.isEmpty()) {
			throw new ClassNotFoundException("No class configured in entry: " + this);
		}
		return load(names.get(0));
	}

	private Class<?> load(String name) throws ClassNotFoundException {
		// The class is initialised as it loads, so its static blocks run before the type check.
		Class<?> type = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		if (!requiredType.isAssignableFrom(type)) {
			throw new ConfigurationException(name + " is not a " + requiredType.getName() + " in entry: " + this);
		}
		return type;
	}

	/** One instance of the first configured class, by its no-argument constructor. */
	public Object newInstance() throws ClassNotFoundException {
		try {
			return ReflectionCache.getCache(getClassValue()).construct();
		} catch (InstantiationException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}

	/** One instance of each configured class, by the no-argument constructor. */
	public Collection getInstances() {
		return getInstances(new Class[0], new Object[0]);
	}

	/** One instance of each configured class, by the constructor taking the given types. */
	public Collection getInstances(Class[] types, Object[] args) {
		List<Object> instances = new ArrayList<Object>();
		for (String name : getStringValues()) {
			try {
				// Each name is loaded, checked and built in turn, and the first failure ends the
				// loop, so no partial list is returned. A wrong type is not caught here and
				// escapes from load unchanged.
				instances.add(ReflectionCache.getCache(load(name)).construct(types, args));
			} catch (ClassNotFoundException | InstantiationException e) {
				throw new ConfigurationException("Cannot create " + name + " in entry: " + this + ": " + e.getMessage());
			}
		}
		return instances;
	}
}
