package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Base of the command-line programs. A subclass sets mainClass in a static block; the inherited
 * main builds that class through its no-argument constructor, lets it specify its arguments,
 * parses the command line into ctx and calls run(ctx).
 */
public abstract class Application {

	/** The class that main instantiates. */
	protected static Class<? extends Application> mainClass;

	protected final transient Logger log = Logger.getLogger(getClass());

	/** The parsed command line, set before run(ctx) is called. */
	protected ArgumentContext ctx;

	private final String description;

	private transient ArgumentSpecification spec;

	protected Application(String description) {
		this.description = description;
	}

	/** Lets a Serializable subclass be deserialised (a JiniService copy from a lookup service). */
	protected Application() {
		this("");
	}

	/** Declares the flags; the default declares none. */
	protected void specifyArguments(ArgumentSpecification spec) {
	}

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	/** Runs run(ctx) once with the stored context; a failure is logged. */
	public void run() {
		// ctx is null unless launch has set it.
		try {
			run(ctx);
		} catch (Throwable t) {
			log.error("Failed: " + t, t);
		}
	}

	/** The description up to and including its first full stop. */
	protected String getBriefDescription() {
		// Only ". " counts: "Copies files. Fast." gives "Copies files.", while a description with
		// a single full stop at its end comes back whole.
		int end = description.indexOf(". ");
		return end < 0 ? description : description.substring(0, end + 1);
	}

	public static void main(String[] args) {
		// Running java on a subclass loads the subclass, and its static block sets mainClass
		// before main runs.
		int status = launch(mainClass, args);
		// Exits only on failure, so threads started by run keep the JVM alive after success.
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Builds the application, parses args and runs it. Returns 0 on success, 1 for a usage error
	 * or a failure in run(ctx); help returns 0 without running.
	 */
	protected static int launch(Class<? extends Application> type, String[] args) {
		Application app;
		try {
			// getConstructor finds only a public no-argument constructor.
			app = type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type, e);
		}
		app.spec = new ArgumentSpecification();
		app.specifyArguments(app.spec);
		// Help is checked before parsing, anywhere in args, even where a value belongs.
		if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")) {
			app.printUsage();
			return 0;
		}
		try {
			app.ctx = app.spec.parse(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			app.printUsage();
			return 1;
		}
		try {
			app.run(app.ctx);
			return 0;
		} catch (Throwable t) {
			// The message alone at error level; the stack trace only at debug.
			app.log.error(t.getMessage() == null ? t.toString() : t.getMessage());
			app.log.debug("Failure", t);
			return 1;
		}
	}

	private void printUsage() {
		System.out.println(description);
		System.out.println("Usage: java " + getClass().getName() + " [flags]");
		for (Argument arg : spec.getArguments()) {
			System.out.println("  " + arg.getUsage());
		}
		System.out.println("  -h, --help  Prints this help.");
	}
}
