/*
 * Handles each received Throwable by logging it, with its stack trace, at error level through
 * log4j.
 */
package ca.pelvirex.error;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogErrorHandler implements ErrorHandler {
	private static final Logger log = LogManager.getLogger(LogErrorHandler.class);
	public void handle(Throwable t) {
		log.error("Unhandled error", t);		
	}
}
