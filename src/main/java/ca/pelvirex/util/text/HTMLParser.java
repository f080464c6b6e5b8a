/*
 * Declares a single parse call that returns an untyped result and may fail with parse or I/O
 * errors.
 */
package ca.pelvirex.util.text;

import java.io.IOException;
import java.text.ParseException;

public interface HTMLParser {

	public abstract Object parse() throws ParseException, IOException;

}
