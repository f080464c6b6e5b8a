/*
 * Gives subclasses a ready-made shell to fill. The constructor registers the object at once, so
 * the abstract createContents(Shell) runs during construction. It runs before any subclass fields
 * are initialized or its constructor body has executed.
 */
package ca.pelvirex.util.swt;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class SimpleSWTApplication extends SWTApplication implements Displayable {

	private String title;
	
	public SimpleSWTApplication(String desc,String title) {
		super(desc);
		this.title = title;
		addDisplayable(this);
	}
	
	private Shell shell;
	
	public Shell getShell() {
		// Every call creates a new titled shell with zero horizontal margin and replaces the
		// stored one.
		shell = new Shell(Display.getDefault());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		shell.setLayout(layout);
		shell.setText(title);
		return shell;
	}

	public Shell createContents() {
		createContents(getShell());
		return shell;
	}

	protected abstract void createContents(Shell shell);
	
}
