package ca.pelvirex.util.swt.events;

import ca.pelvirex.util.swt.widgets.Wizard;
import ca.pelvirex.util.swt.widgets.WizardStep;

/**
 * Traversal event caused by beginning, progressing, or ending the wizard.
 */
public class WizardTraversalEvent {

	private WizardStep entered;
	private WizardStep left;
	private Wizard wizard;
	private TraversalDirection dir;
	
	/**
	 * Instantiates a new wizard traversal event.
	 *
	 * @param src the wizard responsible for this event
	 * @param left the left step
	 * @param entered the entered step
	 * @param dir the direction of the move
	 */
	public WizardTraversalEvent(Wizard src, WizardStep left, WizardStep entered, TraversalDirection dir) {
		// The event only holds references and never copies or checks them.
		this.wizard = src;
		// Null when the traversal begins at the first step.
		this.left = left;
		// Null when the traversal leaves the wizard.
		this.entered = entered;
		// Listeners can read this to tell a forward move from a backward one without comparing
		// steps.
		this.dir = dir;
	}
	
	/**
	 * Gets the entered step.
	 *
	 * @return the entered step, or null if the wizard has been exited
	 */
	public WizardStep getEntered() {
		return entered;
	}
	
	/**
	 * Gets the left step.
	 *
	 * @return the left step, or null if the is the first step
	 */
	public WizardStep getLeft() {
		return left;
	}
	
	/**
	 * Gets the wizard source of this event.
	 *
	 * @return the wizard
	 */
	public Wizard getWizard() {
		return wizard;
	}
	
	/**
	 * Gets the direction of the move.
	 *
	 * @return the direction
	 */
	public TraversalDirection getDir() {
		return dir;
	}
	
}
