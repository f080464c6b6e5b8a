package ca.pelvirex.util.swt.events;

/**
 * The listener interface for receiving wizardTraversal events. The class that is interested in processing a wizardTraversal event implements this interface, and
 * the object created with that class is registered with a component using the component's
 * <code>addWizardTraversalListener<code> method. When
 * the wizardTraversal event occurs, that object's appropriate
 * method is invoked.
 *
 * @see WizardTraversalEvent
 */
public interface WizardTraversalListener {

	/**
	 * As a new step is entered or the wizard is left, the currently open step will raise a traversal event notified by this listener.
	 *
	 * @param event the wizard traversal event
	 */
	public void onTraversal(WizardTraversalEvent event);
	
}
