package ca.pelvirex.java.config;

/** A configured value that cannot be used. */
public class ConfigurationException extends RuntimeException {

	public ConfigurationException(String message) {
		// Unchecked, so the getters need not declare it.
		super(message);
	}
}
