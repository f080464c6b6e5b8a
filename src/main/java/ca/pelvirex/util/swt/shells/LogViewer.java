/*
 * Builds a standalone log viewer window: a shell with File and Edit menus around a
 * LogViewerComposite, which reads and shows the log file. createContents must run before
 * setLogFile or CloseEvent, since both use objects that createContents creates. A file given at
 * construction is opened during createContents, and a file that cannot be opened or created is
 * only logged. Selecting text in the composite turns the menu's save-selection and copy entries on
 * or off.
 */
package ca.pelvirex.util.swt.shells;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.util.swt.Displayable;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The Class LogViewer.
 */
public class LogViewer implements Displayable {

	/**
	 * Closes the viewer's shell when run.
	 */
	public class CloseEvent implements Runnable {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Uses the shell set by createContents, so this must not run before that method.
			shell.close();
		}
	}

	protected static final Logger log = Logger.getLogger(LogViewer.class);
	
	public static final FileConfigurationEntry CFG_LOGFILE = new FileConfigurationEntry("logFile","application.log", "Log file to display.");
	
	/** The shell. */
	public Shell shell;
	
	/** The running. */
	private boolean running = false;
	
	/** The save sel popup item. */
	private MenuItem copyPopupItem, saveSelPopupItem, copyItem;
	
	private LogViewerComposite logViewerComposite;
	private File logFile;
	
	/**
	 * Instantiates a new log viewer.
	 */
	public LogViewer() {
	}

	/**
	 * Instantiates a new log viewer.
	 *
	 * @param logFile the log file
	 */
	public LogViewer(File logFile){
		this.logFile = logFile;
	}
	
	/* (non-Javadoc)
	 * @see ca.pelvirex.util.swt.Displayable#createContents()
	 */
	public Shell createContents(){	
		shell = new Shell(Display.getDefault());
		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		shell.setLayout(layout);
		// The title shows only the file name, not its path; with no file it ends after the colon
		// and space.
		shell.setText("Log Viewer: "+(logFile != null ? logFile.getName() : ""));
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Lets the close go ahead; disposing the shell also disposes the composite, whose
				// dispose listener stops its watcher thread.
				running = false;
				event.doit = true;
			}
		});
		
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		
		MenuItem fileItem = new MenuItem(menu, SWT.CASCADE);
		fileItem.setText("&File");
		
		Menu fileMenu = new Menu(fileItem);
		fileItem.setMenu(fileMenu);
		
		final MenuItem saveSelectionItem = new MenuItem(fileMenu, SWT.NONE);
		saveSelectionItem.setText("&Save Selection As...");
		// Starts disabled; the selection listener added below turns it on once text is selected.
		saveSelectionItem.setEnabled(false);
		saveSelectionItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				logViewerComposite.saveSelection();
			}
		});
		
		MenuItem saveAsItem = new MenuItem(fileMenu, SWT.NONE);
		saveAsItem.setText("Save &As...");
		saveAsItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				logViewerComposite.doSaveAs();
			}
		});
		
		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		MenuItem closeItem = new MenuItem(fileMenu, SWT.NONE);
		closeItem.setText("&Close");
		closeItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				shell.close();
			}
		});
		
		MenuItem editItem = new MenuItem(menu, SWT.CASCADE);
		editItem.setText("&Edit");
		
		Menu editMenu = new Menu(editItem);
		editItem.setMenu(editMenu);
		
		copyItem = new MenuItem(editMenu,SWT.NONE);
		copyItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				logViewerComposite.getLogText().copy();
			}
		});
		// Starts disabled like save selection, and both then follow the text's selection count.
		copyItem.setEnabled(false);
		copyItem.setText("&Copy");
		

		// The shell is both the parent of the composite and the parent of its save dialogs.
		logViewerComposite = new LogViewerComposite(shell,shell,SWT.NONE);
		// Must run before setLogFile and getLogText, which use the text widget it creates.
		logViewerComposite.createContents();
		if(logFile != null){
			try {
				// The composite creates a missing file, so this fails only when the file cannot be
				// opened or created; the window still opens, empty.
				logViewerComposite.setLogFile(logFile);
			} catch (FileNotFoundException e) {
				log.error("Cannot read log file: " + logFile, e);
			}
		}

		logViewerComposite.getLogText().addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				// A selection of, for example, 12 characters enables both entries; clearing it
				// back to zero disables them.
				final boolean selected = ((StyledText)event.widget).getSelectionCount() > 0;
				saveSelectionItem.setEnabled(selected);
				copyItem.setEnabled(selected);
			}
		});
		logViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		shell.setSize(500, 375);
		return shell;
	}
	

	/**
	 * Sets the log file.
	 *
	 * @param logFile the new log file
	 * @throws FileNotFoundException the file not found exception
	 */
	public void setLogFile(File logFile) throws FileNotFoundException{
		// Requires createContents first; the composite stops its current watcher and starts a new
		// one on this file.
		logViewerComposite.setLogFile(logFile);
	}
	
	/* (non-Javadoc)
	 * @see ca.pelvirex.util.swt.Displayable#getShell()
	 */
	public Shell getShell() {
		return shell;
	}
	
}
