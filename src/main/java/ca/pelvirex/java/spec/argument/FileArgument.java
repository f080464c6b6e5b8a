package ca.pelvirex.java.spec.argument;

import java.io.File;

/** An argument whose value is a path, relative to the working directory. */
public class FileArgument extends Argument {

	FileArgument(String[] flags, String description) {
		super(flags, description);
	}

	public File getFileValue(ArgumentContext ctx) {
		String value = getValueAsString(ctx);
		// Null when neither given nor defaulted.
		return value == null ? null : new File(value);
	}
}
