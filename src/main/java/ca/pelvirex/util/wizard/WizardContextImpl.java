/*
 * An abstract wizard context whose constructor only passes its name to the named base.
 */
package ca.pelvirex.util.wizard;

import ca.pelvirex.util.NamedImpl;

public abstract class WizardContextImpl extends NamedImpl implements WizardContext {

	public WizardContextImpl(String name) {
		super(name);
	}
	
}
