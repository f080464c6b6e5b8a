/*
 * Plain text setting. The list constructor joins its defaults with commas so that getStringValues
 * splits them back, which means a default that itself holds a comma comes back as two values.
 */
package ca.pelvirex.java.config.entry;

import java.util.Collection;

import ca.pelvirex.java.config.ConfigurationEntry;

public class StringConfigurationEntry extends ConfigurationEntry {

	public StringConfigurationEntry(String name, String defaultValue, String description) {
		super(name, defaultValue, description);
	}

	/** A list default, kept comma separated. */
	public StringConfigurationEntry(String name, Collection<String> defaultValues, String description) {
		super(name, String.join(",", defaultValues), description);
	}
}
