package ca.pelvirex.util.wizard;

/**
 * A wizard step whose input does not validate.
 */
public class WizardException extends Exception {

	/**
	 * Only a message is kept; no cause is chained.
	 */
	public WizardException(String message) {
		super(message);
	}
}
