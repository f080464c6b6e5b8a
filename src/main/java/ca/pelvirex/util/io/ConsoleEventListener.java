package ca.pelvirex.util.io;

/** Simple listener for string input with special mode for reachable
 * ascii control chars.
 * 
 *
 */
public interface ConsoleEventListener {

	/** Called when a cr lf pair is noted. 
	 * @param line  - any buffered characters since the last cr lf pair
	 * 				or beginning of input.
	 */
	public abstract void onReadLine(String line);

	/** Raised on up key.
	 * 
	 */
	public abstract void onUp();

	/**
	 * Raised on down key.
	 */
	public abstract void onDown();

}
