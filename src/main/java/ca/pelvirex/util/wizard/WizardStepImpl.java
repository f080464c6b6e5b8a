package ca.pelvirex.util.wizard;

import ca.pelvirex.util.NamedImpl;

/**
 * Base step holding links to the neighbouring steps, set by the wizard that chains them; both start
 * as null, marking a step with no neighbours.
 */
public abstract class WizardStepImpl extends NamedImpl implements WizardStep {

	private WizardStep	nextStep = null;
	private WizardStep	previousStep = null;

	public WizardStepImpl(String name) {
		super(name);
	}
	
	public WizardStep getNextStep() {
		return nextStep;
	}
	
	public WizardStep getPreviousStep() {
		return previousStep;
	}
	
	public void setNextStep(WizardStep nextStep) {
		this.nextStep = nextStep;
	}
	
	public void setPreviousStep(WizardStep previousStep) {
		this.previousStep = previousStep;
	}
	
	/**
	 * Each concrete step supplies its own validation.
	 */
	public abstract void validate() throws WizardException;
	
}
