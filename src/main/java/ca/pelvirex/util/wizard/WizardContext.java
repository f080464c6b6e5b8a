package ca.pelvirex.util.wizard;

import ca.pelvirex.util.Named;

/**
 * Represents the context for a set of task defined by a series of steps
 * and a flow.
 */
public interface WizardContext extends Named {

}
