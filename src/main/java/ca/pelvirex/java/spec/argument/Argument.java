package ca.pelvirex.java.spec.argument;

/** A flag with one value; the instance value is its default. */
public class Argument {

	final String[] flags;

	private final String description;

	private Object instanceValue;

	Argument(String[] flags, String description) {
		this.flags = flags;
		this.description = description;
	}

	/** Sets the default used when the flag is not given. */
	public void setInstanceValue(Object value) {
		this.instanceValue = value;
	}

	/** True when the flag was given on the command line. */
	public boolean isProvided(ArgumentContext ctx) {
		// Arguments are map keys by identity, since equals is not overridden.
		return ctx != null && ctx.values.containsKey(this);
	}

	/** The given value, else the default, else null. */
	public String getValueAsString(ArgumentContext ctx) {
		if (isProvided(ctx)) {
			return ctx.values.get(this);
		}
		// The default is turned to text by toString.
		return instanceValue == null ? null : instanceValue.toString();
	}

	public String getUsage() {
		// e.g. "-o, --out  Output file (default: out.txt)".
		return String.join(", ", flags) + "  " + description + (instanceValue == null ? "" : " (default: " + instanceValue + ")");
	}
}
