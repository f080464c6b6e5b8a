package ca.pelvirex.util.wizard;

import ca.pelvirex.util.Named;

/**
 * A "page" in a wizard.  This presents a simple flow to control a set of decisions or
 * information gather for specific topic.
 */
public interface WizardStep extends Named {
	
	/**
	 * Expected to throw when the step's input is not acceptable, which blocks moving on.
	 */
	public void validate() throws WizardException;
	
	/**
	 * Null means there is no following step.
	 */
	public WizardStep getNextStep();
	
	public WizardStep getPreviousStep();
	
}
