/*
 * Boolean setting whose default is stored as the text true or false.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

public class BooleanConfigurationEntry extends ConfigurationEntry {

	public BooleanConfigurationEntry(String name, boolean defaultValue, String description) {
		super(name, Boolean.toString(defaultValue), description);
	}

	/** True when the value is "true". */
	public boolean assigned() {
		// Trimmed, and case is ignored, so " TRUE " reads as true and any other text reads as
		// false.
		return Boolean.parseBoolean(getStringValue().trim());
	}
}
