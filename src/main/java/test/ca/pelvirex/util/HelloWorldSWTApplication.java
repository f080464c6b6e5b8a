/*
 * A minimal SWT window: the base class receives the description and the window title, and
 * createContents adds one bordered label sized to its text.
 */
package test.ca.pelvirex.util;

import ca.pelvirex.util.swt.SimpleSWTApplication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class HelloWorldSWTApplication extends SimpleSWTApplication {

    static {
        mainClass = HelloWorldSWTApplication.class;
    }
    
    public HelloWorldSWTApplication() {
        super("Display hello world in window using SWT.", "Hello World");
    }
    
    protected void createContents(Shell shell) {
        Label label = new Label(shell, SWT.BORDER);
        label.setText("Hello Monde");
        label.pack();
    }

}
