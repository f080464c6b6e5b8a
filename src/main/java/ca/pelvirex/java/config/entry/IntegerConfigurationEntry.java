/*
 * Integer setting: the default is stored as decimal text, and getIntValue parses the trimmed
 * value. Text that is not a whole number within int range is reported as a ConfigurationException.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

public class IntegerConfigurationEntry extends ConfigurationEntry {

	public IntegerConfigurationEntry(String name, int defaultValue, String description) {
		super(name, Integer.toString(defaultValue), description);
	}

	public Integer getIntValue() {
		try {
			return Integer.valueOf(getStringValue().trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Not a number: " + getStringValue() + " in entry: " + this);
		}
	}
}
