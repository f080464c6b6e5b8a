/*
 * Base for applications that run the SWT event loop on the thread that created the default
 * Display. addDisplayable builds a shell from each Displayable, and the first shell built becomes
 * the main shell. run then dispatches events until that main shell is disposed, and disposes the
 * Display afterwards.
 */
package ca.pelvirex.util.swt;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class SWTApplication extends Application implements Runnable{

	protected Display display = Display.getDefault();

	protected Shell mainShell = null;

	protected SWTApplication(String description) {
		super(description);
	}
	
	protected void run(ArgumentContext ctx) throws Throwable {
		if(mainShell==null) {
			log.error("Please add atleast one Drawable with addDrawable()");
		} else {
			while (!mainShell.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		}
		// Runs even when no shell was added, so no widgets can be created after run returns.
		display.dispose();
	}

	/**
	 * Fire this windows UI up.
	 */
	public void addDisplayable(Displayable drawable, boolean visible) {
		// The first Displayable is always built, even when visible is false. Later ones are built
		// only when visible is true.
		if(mainShell == null || visible) {
			Shell shell = drawable.createContents();
			if(mainShell == null) {
				mainShell = shell;
			}
			// Lays out without packing, so a size the Displayable set is kept.
			shell.layout();
			shell.open();
		}
	}

	public void addDisplayable(Displayable drawable) {
		addDisplayable(drawable,true);		
	}
	
	public void asyncExec(Runnable event) {
		this.display.asyncExec(event);
	}
	
	public Display getDisplay() {
		return display;
	}
	
}
