package ca.pelvirex.java.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named setting with a default. Its key is the declaring class and the name,
 * e.g. ca.pelvirex.os.linux.Mount.mount; a Java system property of that name configures it.
 */
public abstract class ConfigurationEntry {

	private final String name;

	private final String defaultValue;

	private final String description;

	private final String key;

	protected ConfigurationEntry(String name, String defaultValue, String description) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
		// The key is fixed at construction, so an entry must be constructed inside its declaring
		// class, e.g. as a static field.
		this.key = declaringClass() + "." + name;
	}

	/** The first class on the stack that is not an entry: the one declaring this entry. */
	private static String declaringClass() {
		// RETAIN_CLASS_REFERENCE is needed for getDeclaringClass. The filter skips the entry
		// constructors' own frames, subclasses included.
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> !ConfigurationEntry.class.isAssignableFrom(c))
						.findFirst().get().getName());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The key under which the value is configured. */
	@Override
	public String toString() {
		return key;
	}

	/** The configured value, else the default. */
	public String getStringValue() {
		// Read on every call, so a property set later takes effect.
		return System.getProperty(key, defaultValue);
	}

	/** The value split at commas; an empty value gives no values. */
	public List<String> getStringValues() {
		List<String> values = new ArrayList<String>();
		// Blank parts are dropped: "a, ,b," gives [a, b].
		for (String value : Arrays.asList(getStringValue().split(","))) {
			if (value.trim().length() > 0) {
				values.add(value.trim());
			}
		}
		return values;
	}

	public List<?> getValues() {
		return getStringValues();
	}

	public Object getValue() {
		return getStringValue();
	}
}
