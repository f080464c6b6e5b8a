package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/** The values given on the command line, by argument. */
public class ArgumentContext {

	/**
	 * Filled by ArgumentSpecification.parse; a flag given twice keeps its last value.
	 */
	final Map<Argument, String> values = new HashMap<Argument, String>();
}
