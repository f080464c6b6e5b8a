/*
 * Shows an SWT Browser in a window that runs as a command-line application. specifyArguments
 * registers -u/--url, and run then hands this object to addDisplayable before the inherited event
 * loop starts. addDisplayable calls createContents, which builds the shell, wires the listeners
 * and loads the start URL. Because this is the first shell added, it becomes the main shell, and
 * the loop runs until that shell is closed. The start URL comes from the configured default, or
 * from the constructor's initialURL, and a supplied -u/--url value overrides both.
 */
package ca.pelvirex.util.swt;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class BrowserBasedApplication extends SWTApplication implements Displayable {

	private static final StringConfigurationEntry CFG_DEFAULT_URL = new StringConfigurationEntry("defaultURL","http://start.example/","Default starting url for browser");

	static {
        mainClass = BrowserBasedApplication.class;
    }
	
	protected Browser browser;
	
	/**
	 * Read once for each instance, when the instance is created. The two-argument String
	 * constructor overwrites this value.
	 */
	protected String defaultURL = CFG_DEFAULT_URL.getStringValue();
	private boolean showStatus = true;	
	private boolean showProgress = true;
	
	public BrowserBasedApplication(String desc) {
		super(desc);
	}
	
	/**
	 * Either of the optional widgets can be hidden here. With both hidden, the browser is the only
	 * widget in the grid.
	 */
	public BrowserBasedApplication(String desc, boolean showStatus, boolean showProgress) {
		super(desc);
		this.showStatus = showStatus;
		this.showProgress = showProgress;
	}

	public BrowserBasedApplication(){
		this("Browser");
	}

	public BrowserBasedApplication(String desc, String initialURL) {
		super(desc);
		defaultURL = initialURL;
	}

	private Argument initialURLArg;
	
	protected void specifyArguments(ArgumentSpecification spec) {
		// Must run before createContents, which reads this field. If no argument was specified,
		// the field stays null and the URL check is skipped.
		initialURLArg = spec.specArg(new String[]{"-u","--url"},"Initial URL");
	}
	
	/**
	 * Opens this window once the command line is parsed, then runs the event loop.
	 */
	protected void run(ArgumentContext ctx) throws Throwable {
		// Builds and opens this shell first, so it becomes the main shell that super.run waits on.
		// Without this call, super.run finds no main shell and returns at once.
		addDisplayable(this);
		super.run(ctx);
	}

	private Shell shell;
	
	public Shell getShell() {
		return shell;
	}
	
	/**
	 * Creates the browser shell, with optional status text and progress bar.
	 */
	public Shell createContents() {
		// Only a URL actually given on the command line replaces the default. When the argument is
		// absent, defaultURL keeps its earlier value.
		if(initialURLArg != null && initialURLArg.isProvided(ctx)) {
			defaultURL = initialURLArg.getValueAsString(ctx);
		}
		shell = new Shell(Display.getDefault());
		shell.setSize(800, 600);
		GridLayout gridLayout = new GridLayout();
		// Three columns: the browser spans all three, the status label takes two and the progress
		// bar takes the last one.
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		browser = new Browser(shell, SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		browser.setLayoutData(data);
		if(showStatus) {
			final Label status = new Label(shell,SWT.NONE);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			status.setLayoutData(data);
			browser.addStatusTextListener(new StatusTextListener() {
				public void changed(StatusTextEvent event) {
					// Mirrors whatever status text the browser reports, such as link targets while
					// hovering.
					status.setText(event.text);
				}
			});
		}


		if(showProgress) {
			final ProgressBar progressBar = new ProgressBar(shell,SWT.NONE);
			data = new GridData();
			data.horizontalAlignment = GridData.END;
			progressBar.setLayoutData(data);

			browser.addProgressListener(new ProgressListener() {
				public void changed(ProgressEvent event) {
					// Skips updates with no known total, which also avoids division by zero.
					if (event.total == 0) return;
					// Converts progress to a percentage for the bar. For example, current 30 and
					// total 120 gives 3000 / 120 = 25.
					int ratio = event.current * 100 / event.total;
					progressBar.setSelection(ratio);
				}
				public void completed(ProgressEvent event) {
					// Empties the bar once the page has finished loading.
					progressBar.setSelection(0);
				}
			});
			
			browser.addTitleListener(new TitleListener() {

				public void changed(TitleEvent event) {
					doTitleChange(event.title);
				}
				
			});
		}

		

		
		// Loads the page only after all listeners are attached, so the first load's status,
		// progress and title events reach them.
		browser.setUrl(getDefaultURL());

		return shell;
	}
	
	private void doTitleChange(String title) {
		shell.setText(title);
	}

	/**
	 * Subclasses may override this to pick the start page differently. createContents calls it
	 * just before loading.
	 */
	protected String getDefaultURL() {
		return defaultURL;
	}


	protected void refresh() {
		browser.refresh();
	}
	
}
