/*
 * Command-line entry point that shows the log file named by -l or --log. specifyArguments sets
 * logFileArg before run uses it; run builds a LogViewer for the file, or one with no file,
 * registers it with the application and hands control to the base run.
 */
package ca.pelvirex.util.swt.shells;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.util.swt.SWTApplication;

import java.io.File;

/**
 * The Class LogViewerApp.
 */
public class LogViewerApp extends SWTApplication {

	static{
		mainClass = LogViewerApp.class;
	}

	/** The log file arg. */
	private FileArgument logFileArg;

	/**
	 * Instantiates a new log viewer app.
	 */
	public LogViewerApp() {
		super("Log viewer");
	}
	
	protected void specifyArguments(ArgumentSpecification spec) {
		logFileArg = (FileArgument) spec.specArg(new String[]{"-l","--log"}, "Log to view", File.class);
	}
	
	protected void run(ArgumentContext ctx) throws Throwable {
		final LogViewer viewer;
		// Without the option the viewer starts with no file and shows an empty log.
		if(logFileArg.isProvided(ctx)){
			viewer = new LogViewer(logFileArg.getFileValue(ctx));	
		} else {
			viewer = new LogViewer();
		}
		addDisplayable(viewer,true);
		super.run(ctx);		
	}

}
