/*
 * Setting holding a URL as text. getURLValue parses it on each call and turns a
 * MalformedURLException into a ConfigurationException that quotes the value and the entry key.
 */
package ca.pelvirex.java.config.entry;

import java.net.MalformedURLException;
import java.net.URL;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

public class URLConfigurationEntry extends ConfigurationEntry {

	public URLConfigurationEntry(String name, String defaultURL, String description) {
		super(name, defaultURL, description);
	}

	/** Fails with ConfigurationException when the value is empty or not a URL. */
	public URL getURLValue() {
		try {
			return new URL(getStringValue());
		} catch (MalformedURLException e) {
			throw new ConfigurationException("Bad URL: '" + getStringValue() + "' in entry: " + this);
		}
	}
}
