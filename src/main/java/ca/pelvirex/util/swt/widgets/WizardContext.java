/*
 * Untyped key/value map that a Wizard creates and hands out through getContext.
 */
package ca.pelvirex.util.swt.widgets;

import java.util.HashMap;

public class WizardContext extends HashMap {

}
