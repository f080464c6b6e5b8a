package ca.pelvirex.java.spec.argument;

/** An argument whose value is a whole number. */
public class IntegerArgument extends Argument {

	IntegerArgument(String[] flags, String description) {
		super(flags, description);
	}

	public int getIntValue(ArgumentContext ctx) {
		// Surrounding whitespace is trimmed; any other non-number text throws
		// NumberFormatException.
		return Integer.parseInt(getValueAsString(ctx).trim());
	}
}
