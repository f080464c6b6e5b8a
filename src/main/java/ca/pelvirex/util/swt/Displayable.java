/*
 * Contract for objects that build a window: createContents builds and returns its shell.
 */
package ca.pelvirex.util.swt;

import org.eclipse.swt.widgets.Shell;

public interface Displayable {

	public Shell getShell();

	public Shell createContents();

}
