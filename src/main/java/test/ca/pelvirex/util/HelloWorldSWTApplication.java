package test.ca.pelvirex.util;

import ca.pelvirex.util.swt.SWTApplication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Minimal SWT program that shows a single bordered label in the application window.
 */
public class HelloWorldSWTApplication extends SWTApplication {

    static {
        mainClass = HelloWorldSWTApplication.class;
    }
    
    public HelloWorldSWTApplication() {
        super("Display hello world in window using SWT.");
    }
    
    protected void populateShell(Shell shell) throws Exception {
        Label label = new Label(shell, SWT.BORDER);
        label.setText("Hello Monde");
        // Sizes the label to its text, since it is not placed by a layout.
        label.pack();
    }

}
