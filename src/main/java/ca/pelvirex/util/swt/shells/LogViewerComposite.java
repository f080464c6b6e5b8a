package ca.pelvirex.util.swt.shells;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.util.swt.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The Class LogViewerComposite.
 */
public class LogViewerComposite extends Composite {

	protected static final Logger log = Logger.getLogger(LogViewerComposite.class);
	
	/**
	 * This is the default for numLines; setLogFile with a count overrides it for later watchers.
	 */
	public static final IntegerConfigurationEntry CFG_READ_LINES = new IntegerConfigurationEntry("initialLines",600, "Number of log lines to read on startup.");
	
	/** The styled text. */
	private StyledText logText;
	
	/** The save sel popup item. */
	private MenuItem copyPopupItem, saveSelPopupItem;
	
	/** The watcher. */
	private LogWatcher watcher;
	
	/** The curr colour; white until a line names a level. */
	private int  currColour = SWT.COLOR_WHITE;
	
	/** The number of lines. */
	private int numLines = CFG_READ_LINES.getIntValue();
	
	private final Shell shell;

	public boolean includeToolBar = true,includePopupMenu=true;

	private ToolItem saveSelectionItem;

	private ToolItem copyItem;
	
	/**
	 * Instantiates a new log viewer composite.
	 *
	 * @param shell the shell used for the save dialog
	 * @param parent the parent
	 * @param style the style
	 */
	public LogViewerComposite(Shell shell,Composite parent, int style) {
		super(parent, style);
		this.shell = shell;
		// The layout is set on super so the composite stacks the toolbar above the text.
		super.setLayout(new GridLayout());
		// The watcher thread stops with the composite, so closing the window ends the program.
		addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event event) {
				if(watcher != null)
					watcher.stop();
			}
		});
	}
	
	/**
	 * Creates the contents with the default save, save selection and copy images.
	 */
	public void createContents(){
		// Util.loadImage may return null, and a null image leaves its toolbar button out.
		createContents(new Image[]{
			Util.loadImage("save.png"),
			Util.loadImage("save_selection.png"),
			Util.loadImage("copy.png"),
		});
	}
	
	/**
	 * Creates the tool bar, log text and popup menu.
	 *
	 * @param images the save, save selection and copy images
	 */
	public void createContents(Image[] images){
		
		// includeToolBar and includePopupMenu must be set before this call to take effect.
		if(includeToolBar){	
			final ToolBar toolBar = new ToolBar(this, SWT.HORIZONTAL);
			toolBar.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
			
			// The array needs at least three entries: save, save selection and copy, in that
			// order.
			if(images[0]!= null){
				ToolItem saveAsItem = new ToolItem(toolBar,SWT.PUSH);
				saveAsItem.setImage(images[0]);
				saveAsItem.setToolTipText("Save As...");
				saveAsItem.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event event) {
						doSaveAs();
					}
				});
			}

			if(images[1]!= null){			
				saveSelectionItem = new ToolItem(toolBar,SWT.PUSH);
				saveSelectionItem.setImage(images[1]);
				saveSelectionItem.setToolTipText("Save Selection...");
				saveSelectionItem.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event event) {
						saveSelection();
					}
				});
			}
			
			if(images[2]!= null){						
				copyItem = new ToolItem(toolBar,SWT.PUSH);
				copyItem.setImage(images[2]);
				copyItem.setToolTipText("Copy...");
				copyItem.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event event) {
						logText.copy();
					}
				});
			}
		}
		
		logText = new StyledText(this, SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.READ_ONLY);
		logText.setEditable(false);
		logText.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				setEnableds();
	}
		});
		// A black background, so the level colours chosen in AppendEvent stand out.
		logText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		logText.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if(includePopupMenu){
			Menu popupMenu = new Menu(logText);
			logText.setMenu(popupMenu);
			
			MenuItem saveAsPopupItem = new MenuItem(popupMenu, SWT.NONE);
			saveAsPopupItem.setText("Save &As...");
			saveAsPopupItem.setImage(images[0]);
			saveAsPopupItem.addListener(SWT.Selection, new Listener(){
				public void handleEvent(Event event) {
					doSaveAs();
				}
			});
			
			saveSelPopupItem = new MenuItem(popupMenu, SWT.NONE);
			saveSelPopupItem.setText("&Save Selection As...");
			saveSelPopupItem.setImage(images[1]);
			saveSelPopupItem.addListener(SWT.Selection, new Listener(){
				public void handleEvent(Event event) {
					saveSelection();
				}
			});
			
			new MenuItem(popupMenu, SWT.SEPARATOR);
				
			copyPopupItem = new MenuItem(popupMenu, SWT.NONE);
			copyPopupItem.setText("&Copy");
			copyPopupItem.setImage(images[2]);
			copyPopupItem.addListener(SWT.Selection, new Listener(){
				public void handleEvent(Event event) {
					logText.copy();
				}
			});
		}
		// Nothing is selected yet, so this disables the selection-dependent items.
		setEnableds();
	}


	


	/**
	 * Each item is checked for null because it exists only when its toolbar or popup flag and
	 * image allowed it.
	 */
	protected void setEnableds() {
			final boolean selected = logText.getSelectionCount() > 0;
			if(saveSelPopupItem!=null)
				saveSelPopupItem.setEnabled(selected);
			if(copyPopupItem!= null)
				copyPopupItem.setEnabled(selected);
			if(saveSelectionItem !=null)
				saveSelectionItem.setEnabled(selected);
			if(copyItem != null)
				copyItem.setEnabled(selected);
	}

	/**
	 * Sets the log file.
	 *
	 * @param logFile the log file
	 * @param numLines the num lines
	 * @throws FileNotFoundException the file not found exception
	 */
	public void setLogFile(File logFile,int numLines) throws FileNotFoundException{
		this.numLines = numLines;
		setLogFile(logFile);
	}
	
	/**
	 * Sets the log file.
	 *
	 * @param logFile the new log file
	 * @throws FileNotFoundException the file not found exception
	 */
	public void setLogFile(File logFile) throws FileNotFoundException{
		// The old watcher is stopped first, so only one thread keeps appending. stop only clears a
		// flag, so the old thread finishes its current sleep before it exits.
		if(watcher != null)
			watcher.stop();
		watcher = new LogWatcher(logFile);
		// Reading runs off the UI thread, so all widget updates go through asyncExec.
		new Thread(watcher).start();
	}
	
	/**
	 * The Class LogWatcher.
	 */
	public class LogWatcher implements Runnable{
		
		/** The running; true from the start, so a stop that comes before run is kept. */
		private volatile boolean running = true;
		
		/** The log reader. */
		private final BufferedReader logReader;
		
		/**
		 * Instantiates a new log watcher.
		 *
		 * @param logFile the log file
		 * @throws FileNotFoundException the file not found exception
		 */
		public LogWatcher(File logFile) throws FileNotFoundException {
			// A missing file is created with one empty line, so the FileReader below does not
			// throw.
			if(!logFile.exists()){
				PrintWriter writer = new PrintWriter(logFile);
				writer.println();
				writer.close();
			}
			this.logReader = new BufferedReader(new FileReader(logFile));
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				// Keeps only the last numLines lines. For example, with numLines 600, a 1000-line
				// file leaves lines 401 to 1000.
				final List<String> buff = new ArrayList<String>(numLines);
				String curr = logReader.readLine();
				while(curr != null){
					buff.add(curr);
					if(buff.size()> numLines){
						buff.remove(0);
					}
					curr = logReader.readLine();
				}
				// The backlog is queued in file order; only the append made while one line is
				// still buffered gets the scroll flag.
				while(!buff.isEmpty()){
					Display.getDefault().asyncExec(new AppendEvent(buff.remove(0),buff.size() == 1));
				}
				// From here on the file is tailed, and new lines are read from where the backlog
				// ended.
				while(running){
					try{
						curr = logReader.readLine();
						while(curr != null){
							Display.getDefault().asyncExec(new AppendEvent(curr));
							curr = logReader.readLine();
						}
					} catch(IOException e){
						// A read error is shown in the log text, and polling carries on.
						Display.getDefault().asyncExec(new AppendEvent("Error reading log: "+e.getMessage()));
					}
					
					try {
						// Polls once a second, so stop takes effect within about one second.
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			} catch (IOException e) {
				// This is only reached if the initial read fails; the watcher then ends.
				Display.getDefault().asyncExec(new AppendEvent("IOException reading log file.  Please fix and restart."));
				log.error("Error reading log file.  Aborting.",e);
			}
		}
		
		/**
		 * Stop.
		 */
		public void stop(){
			running = false;
		}
	}
	
	/**
	 * The Class AppendEvent.
	 */
	public class AppendEvent implements Runnable{

		/** The str. */
		private final String str;
		
		/** The scroll. */
		private boolean scroll = true;
		
		/**
		 * Instantiates a new append event.
		 *
		 * @param curr the curr
		 * @param scroll the scroll
		 */
		public AppendEvent(String curr,boolean scroll) {
			str = curr;
			// When false, appending leaves the caret and scroll position alone.
			this.scroll = scroll;
		}
		
		/**
		 * Instantiates a new append event.
		 *
		 * @param curr the curr
		 */
		public AppendEvent(String curr) {
			str = curr;
		}
	
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Queued appends can run after the widget has been disposed, so they are dropped then.
			if(!logText.isDisposed()){
				final int pos = logText.getCharCount();
				logText.append(str+"\n");
				// The checks run in order WARN, INFO, ERROR, DEBUG. A line with no keyword keeps
				// the previous line's colour, so multi-line entries such as stack traces match
				// their header.
				if(str.contains("WARN")){
					currColour = SWT.COLOR_YELLOW;
				} else if(str.contains("INFO")){
					currColour = SWT.COLOR_WHITE;
				} else if(str.contains("ERROR")){
					currColour = SWT.COLOR_RED;
				} else if(str.contains("DEBUG")){
					currColour = SWT.COLOR_DARK_GREEN;
				}
				StyleRange style = new StyleRange();
				style.start = pos;
				// The extra 1 also colours the appended newline.
				style.length = str.length() + 1;
				style.foreground = Display.getDefault().getSystemColor(currColour);
				logText.setStyleRange(style);
				if(scroll){
					logText.setSelectionRange(logText.getCharCount(), 0);
					logText.showSelection();
				}
			}
		}
		
	}
	
	/**
	 * Save selection.
	 */
	public void saveSelection() {
		String fileName = showSaveDlg();
		if (fileName != null) {
			try {
				// false truncates any existing file.
				PrintWriter writer = new PrintWriter(new FileWriter(new File(fileName), false));
				writer.print(logText.getSelectionText());
				writer.close();
				log.info("Saved selection to: " + fileName);
			} catch (IOException e) {
				log.warn("The impossible happened, again.", e);
			}
		}
	
	}

	/**
	 * Do save as.
	 */
	public void doSaveAs() {
		String fileName = showSaveDlg();
		if (fileName != null) {
			try {
				PrintWriter writer = new PrintWriter(
						new FileWriter(new File(fileName), false));
				writer.print(logText.getText());
				writer.close();
				log.info("Saved log to: " + fileName);
			} catch (IOException e) {
				log.warn("The impossible happened, again.", e);
			}
		}
	
	}

	/**
	 * Gets the styled text.
	 *
	 * @return the log text
	 */
	public StyledText getLogText() {
		return logText;
	}
	
	/**
	 * Show save dlg.
	 *
	 * @return the string
	 */
	private String showSaveDlg() {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterNames(new String[] { "Log Files", "All Files (*.*)" });
		dialog.setFilterExtensions(new String[] { "*.log", "*.*" });
		// The default name is the current Date's toString plus ".log".
		dialog.setFileName(new Date() + ".log");
		// Returns null when the dialog is cancelled, and callers then skip saving.
		return dialog.open();
	}
			
	
}
