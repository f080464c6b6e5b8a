/*
 * Collects the flags a program declares, each held as an Argument subclass chosen by value type.
 * parse turns a command line into an ArgumentContext by pairing each flag with the word after it.
 */
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The flags a program accepts; each takes one value. */
public class ArgumentSpecification {

	private final List<Argument> arguments = new ArrayList<Argument>();

	public Argument specArg(String flag, String description) {
		return specArg(new String[] { flag }, description, String.class);
	}

	public Argument specArg(String flag, String description, Class type) {
		return specArg(new String[] { flag }, description, type);
	}

	public Argument specArg(String[] flags, String description) {
		return specArg(flags, description, String.class);
	}

	/** A File type gives a FileArgument, an Integer type an IntegerArgument. */
	public Argument specArg(String[] flags, String description, Class type) {
		Argument arg;
		if (File.class.equals(type)) {
			arg = new FileArgument(flags, description);
		} else if (Integer.class.equals(type)) {
			arg = new IntegerArgument(flags, description);
		} else {
			arg = new Argument(flags, description);
		}
		arguments.add(arg);
		return arg;
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	/** Reads "-flag value" pairs; an unknown flag or a missing value is an IllegalArgumentException. */
	public ArgumentContext parse(String[] args) {
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < args.length; i++) {
			// Every word in a flag position must be a declared flag, so a stray word with no flag
			// before it fails here.
			Argument arg = find(args[i]);
			if (arg == null) {
				throw new IllegalArgumentException("Unknown argument: " + args[i]);
			}
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("Missing value for " + args[i]);
			}
			// A repeated flag overwrites its earlier value. The pre-increment consumes the value,
			// so the loop resumes at the next flag.
			ctx.values.put(arg, args[++i]);
		}
		return ctx;
	}

	private Argument find(String flag) {
		for (Argument arg : arguments) {
			for (String name : arg.flags) {
				// When two arguments share a flag name, the one declared first wins.
				if (name.equals(flag)) {
					return arg;
				}
			}
		}
		return null;
	}
}
