package ca.pelvirex.java.log;

import org.apache.log4j.Logger;

public class LogManager {

	/** The logger of the class that calls this. */
	public static Logger declareLogger() {
		// getCallerClass needs RETAIN_CLASS_REFERENCE; it gives the class that called
		// declareLogger.
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
