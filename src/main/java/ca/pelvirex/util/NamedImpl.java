/*
 * A serializable holder of a name and an optional description; both are set only by the
 * constructors and read back through the getters, and the no-argument constructor leaves both
 * null.
 */
package ca.pelvirex.util;

import java.io.Serializable;

/**
 * Holds a name and a description.
 */
public class NamedImpl implements Named, Serializable {

	private String name;
	private String description;

	public NamedImpl() {
	}

	public NamedImpl(String name) {
		this(name, null);
	}

	public NamedImpl(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
