/*
 * Builds, runs and removes a Swing installer, with the mode chosen in main by its arguments. With
 * "-c" it runs the queued ant builds and zips the contents set into a temp staging folder,
 * together with a descriptor holding the file count. It then packs a jar from the subclass, the
 * support classes, the registry library, its native file and everything staged. With no arguments
 * it asks for a target folder and unpacks contents.zip from its own class path on a worker thread,
 * logging each extracted path to install.lst and registering an uninstall entry on Windows. With
 * "-u" it replays install.lst in reverse to delete files. The progress bar, status label, frame,
 * staging folder and extraction folder are shared fields that these phases and onEvent update in
 * turn.
 */
package ca.pelvirex.install;

import ca.pelvirex.Launcher;
import ca.pelvirex.install.windows.FileSystem;
import ca.pelvirex.install.windows.JanelLaunchDescriptor;
import ca.pelvirex.install.windows.Registry;
import ca.pelvirex.install.windows.Service;
import ca.pelvirex.install.windows.Shortcut;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.NoSuchMarkerException;
import ca.pelvirex.java.util.Util;
import ca.pelvirex.test.Ant;
import ca.pelvirex.util.compress.Jar;
import ca.pelvirex.util.compress.Zip;
import ca.pelvirex.util.compress.ZipBasedCompressor;
import ca.pelvirex.util.io.FileMask;
import ca.pelvirex.util.io.FileSet;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

public abstract class OldInstaller implements Listener {

	/**
	 * Concrete installer class that main builds by reflection through a (String[]) constructor;
	 * makeJar also makes it the jar's main class and names it in the setup script, so a subclass
	 * must set it before main runs.
	 */
	protected static Class instanceClass = null;
	/**
	 * Payload and descriptor are both read back as root resources of the built jar; the descriptor
	 * line has the form numFiles=<count>.
	 */
	private static final String CONTENTS_FILE = "contents.zip";
	private static final String TAG_NUMFILES = "numFiles";
	private static final String FILE_CONTENTS_DESCRIPTOR = "contents.info";

	private JButton browse;
	private JTextField text;
	private JButton extract;
	private JPanel browsePane;
	protected JPanel progressPane;
	protected JFrame frame;
	protected JProgressBar bar;
	private JPanel currPane;
	protected JLabel status;

	public String projectName = "ProjectName";

	public File destDir = new File("/some/install/dir");

	public File destArchive = new File("dist/TestAppInstaller.jar");

	/**
	 * Files zipped into contents.zip by zipContents, which reports each added entry to onEvent.
	 */
	public FileSet contents = null;

	protected String runPwd = null;

	/**
	 * Staging folder made by showMaker; makeJar adds everything in it to the jar root, so files
	 * placed here become class path resources for the extractor.
	 */
	private File tempDir;

	/**
	 * Class folder that the entries of installClasses are read from when the jar is packed.
	 */
	public File buildRoot = new File("build");

	/** The registry library's native part, packed for the Windows branch of the extractor. */
	public File registryDll = new File(System.getProperty(OldInstaller.class.getName() + ".registryDll",
			System.getProperty("RootDir", ".") + "/stubs/jRegistryKey.dll"));

	/**
	 * Starts with the concrete subclass, which the constructor adds.
	 */
	public List<Class> installClasses = new ArrayList<Class>();

	private JButton runButton;

	/**
	 * Target folder during extraction and the folder to remove during uninstall; onEvent creates
	 * install.lst inside it.
	 */
	protected File extractDir;

	/**
	 * Opened on the extraction start event and closed on the end event.
	 */
	private PrintWriter installListOut;

	private final String title;

	private PrintWriter logOut;

	private File logFile;

	/**
	 * Counted up by add events while zipping and written to the descriptor, so the extractor can
	 * size its bar before it unpacks anything.
	 */
	private long numFiles = 0;

	/**
	 * Kept so that createExtractor can build a replacement frame of the same size.
	 */
	private final int width;
	private final int height;

	/**
	 * One ant build: the folder holding build.xml plus an optional target, where a null target
	 * means the build's default target.
	 */
	public class AntTask {

		public String task = null;
		public File pwd = new File(".");

		public AntTask(String name, File pwd) {
			task = name;
			this.pwd = pwd;
		}

		public AntTask(File pwd) {
			this.pwd = pwd;
		}

		public AntTask(String task) {
			this.task = task;
		}
	}

	private final List<AntTask> antTasks = new ArrayList<AntTask>();

	/**
	 * Uses a default window size of 450 by 125.
	 */
	protected OldInstaller(String projectName, String title) {
		this(projectName, title, 450, 125);
	}

	/**
	 * Sets the look and feel, creates the first frame and opens the log before anything else,
	 * because log() writes straight to logOut.
	 */
	protected OldInstaller(String projectName, String title, int width, int height) {
		this.projectName = projectName;
		this.title = title;
		this.width = width;
		this.height = height;

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// gracefully degrade
		}
		frame = new JFrame();
		frame.setPreferredSize(new Dimension(width, height));
		logFile = new File("install.log");
		// If install.log cannot be opened in the current directory, a temp file named like
		// install123.log is used instead, and only a second failure aborts.
		try {
			logOut = new PrintWriter(logFile);
			logOut.println("Install started: " + new Date());
		} catch (IOException e) {
			try {
				logFile = File.createTempFile("install", ".log");
				logOut = new PrintWriter(logFile);
				logOut.println("Install started: " + new Date());
			} catch (IOException ee) {
				dieWithError("Could not create install log, aborting", ee);
			}

		}
		// getClass() is the concrete subclass, so the jar always carries the class that main will
		// construct.
		installClasses.add(getClass());
	}

	/**
	 * Reached through the default afterExtract; the exit ends the process and so also runs
	 * shutdown hooks such as DeleteDirThread.
	 */
	protected void onFinish() {
		status.setText("Finished.");
		showMessage("Installation Complete.");
		log("finished");
		System.exit(0);
	}

	/**
	 * Will default to absolute path to the junzipped folder.
	 * 
	 * @return the working directory for this project
	 */
	protected String getWorkingDir(File extractDir) {
		// On Windows the returned path is stored as the rootDir registry value, and uninstall
		// later reads it to find install.lst, so an override changes where uninstall looks.
		return extractDir.getAbsolutePath();
	}

	/**
	 * A point in time to define any properties such as the destArchive loc, as needed.
	 * When this runs, user has selected install dir.
	 * 
	 * @throws Exception
	 */
	protected void beforeExtraction() throws Exception {
		// no op for now.
	}

	@Override
	protected void finalize() throws Throwable {
		if (logOut != null) {
			logOut.flush();
			logOut.close();
		}
		super.finalize();
	}

	/**
	 * Flushes after every line so that the log survives the frequent System.exit calls.
	 */
	protected void log(String msg) {
		System.out.println(msg);
		logOut.println(msg);
		logOut.flush();
	}

	/**
	 * Builds the folder chooser pane on the current frame, with the field preset to destDir;
	 * Extract hands off to doExtract.
	 */
	public void showExtractor() {
		browsePane = new JPanel();

		SpringLayout layout = new SpringLayout();
		browsePane.setLayout(layout);
		frame.add(browsePane);

		JLabel label = new JLabel("Extract to:");
		browsePane.add(label);

		text = new JTextField();
		text.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent arg0) {
				// Keeps Extract enabled only while the field is non-empty; Browse applies the same
				// rule after a choice.
				extract.setEnabled(text.getText().length() > 0);

			}

		});
		text.setColumns(20);
		text.setText(destDir.getAbsolutePath());
		browsePane.add(text);

		browse = new JButton("Browse");
		browse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Choose install directory...");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(text) == JFileChooser.APPROVE_OPTION) {
					text.setText(chooser.getSelectedFile().getAbsolutePath());
					extract.setEnabled(text.getText().length() > 0);
				}
			}

		});
		browsePane.add(browse);

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			doClose();
			System.exit(0);
		});
		browsePane.add(cancel);

		extract = new JButton("Extract...");
		extract.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				doExtract();
			}

		});
		browsePane.add(extract);

		// Places the label at the top left, the field under it, Browse right of the field, Cancel
		// below at the left edge and Extract under Browse; the last two constraints make the pane
		// end 5 pixels past Extract and Cancel.
		layout.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.WEST, browsePane);
		layout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.NORTH, browsePane);

		layout.putConstraint(SpringLayout.WEST, text, 5, SpringLayout.WEST, browsePane);
		layout.putConstraint(SpringLayout.NORTH, text, 5, SpringLayout.SOUTH, label);

		layout.putConstraint(SpringLayout.WEST, browse, 5, SpringLayout.EAST, text);
		layout.putConstraint(SpringLayout.NORTH, browse, 3, SpringLayout.SOUTH, label);

		layout.putConstraint(SpringLayout.WEST, cancel, 5, SpringLayout.WEST, browsePane);
		layout.putConstraint(SpringLayout.NORTH, cancel, 10, SpringLayout.SOUTH, browse);

		layout.putConstraint(SpringLayout.WEST, extract, 5, SpringLayout.EAST, text);
		layout.putConstraint(SpringLayout.NORTH, extract, 10, SpringLayout.SOUTH, browse);

		layout.putConstraint(SpringLayout.EAST, browsePane, 5, SpringLayout.EAST, extract);
		layout.putConstraint(SpringLayout.SOUTH, browsePane, 5, SpringLayout.SOUTH, cancel);

		// Creates the progress widgets without adding them, and gives this frame exit-on-close
		// with the logging close listener.
		createProgressPanel();

		currPane = browsePane;

		frame.setTitle(title);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Copies a file into the staging folder as `as` and appends "as|extractDir" to mapped.lst,
	 * where the second part is the output file path. For example, ("app.cfg", "/etc/app.cfg") adds
	 * the line app.cfg|/etc/app.cfg. tempDir is set once showMaker starts, so whileZipping is a
	 * point where this can be called.
	 */
	public void addMappedFile(File inputFile, String as, String extractDir) throws IOException {
		copyFile(inputFile, new File(tempDir, as));
		// Opened in append mode, so each call adds one line to the list.
		PrintWriter out = new PrintWriter(new FileWriter(new File(tempDir, "mapped.lst"), true));
		out.println(as + "|" + extractDir);
		out.flush();
		out.close();

	}

	/**
	 * Runs the extraction off the Swing event thread so the frame can repaint the bar while files
	 * are unpacked.
	 */
	protected void doExtract() {
		createExtractor();

		new Thread(new Extractor(this)).start();
	}

	/**
	 * Replaces the chooser frame with a new progress frame; later dialogs and widget updates go to
	 * the new frame and the fresh bar and status fields.
	 */
	protected void createExtractor() {
		frame.setVisible(false);
		frame = new JFrame();
		frame.setPreferredSize(new Dimension(width, height));
		createProgressPanel();
		frame.add(progressPane);
		frame.setTitle(title + ": Extracting");
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Hook for post-install steps; the default finishes and exits the process.
	 */
	protected void afterExtract(File extractDir) throws Throwable {
		onFinish();
	}

	/**
	 * Reassigns bar, runButton and status on every call, so only widgets from the latest call
	 * receive updates.
	 */
	private void createProgressPanel() {

		progressPane = new JPanel();
		progressPane.setLayout(new FlowLayout());

		bar = new JProgressBar();
		bar.setPreferredSize(new Dimension(400, 20));
		progressPane.add(bar);

		runButton = new JButton();
		bar.setPreferredSize(new Dimension(400, 20));
		// Shown only after makeJar succeeds, as a button that runs the built jar.
		runButton.setVisible(false);
		progressPane.add(runButton);

		status = new JLabel();
		status.setText("Starting...");
		status.setPreferredSize(new Dimension(400, 20));
		progressPane.add(status);

		// Closing the window logs "Exiting" through doClose and then exits the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				doClose();
			}
		});
	}

	/**
	 * Without a task name the build's default target runs; the task-only forms use "." as the
	 * folder.
	 */
	protected void addAntTask(File pwd) {
		antTasks.add(new AntTask(pwd));
	}

	protected void addAntTask(File pwd, String task) {
		antTasks.add(new AntTask(task, pwd));
	}

	protected void addAntTask(String task) {
		antTasks.add(new AntTask(task));
	}

	protected void addAntTask(String tasks[]) {
		for (int i = 0; i < tasks.length; i++) {
			antTasks.add(new AntTask(tasks[i]));
		}
	}

	/**
	 * The order matters: builds run first so their output exists, then the staging folder is made,
	 * then the zip and descriptor are written into it before makeJar packs that folder. Any
	 * failure shows a dialog, is logged and exits with -1.
	 */
	public void showMaker() {
		try {
			if (!antTasks.isEmpty()) {
				doAntTasks();
			}

			// Makes setup.tmp in the system temp folder, or setup1.tmp and so on if taken, and
			// removes it when the JVM exits.
			tempDir = createTempDirectory("setup", "tmp", true);
			log("Created temp dir: " + tempDir.getAbsolutePath());

			zipContents();

			makeJar();

		} catch (Throwable e) {
			e.printStackTrace(System.err);
			JOptionPane.showMessageDialog(frame, "Error making: " + e.getMessage() + ". See log for details.",
					"Error", JOptionPane.ERROR_MESSAGE);
			log("Error making: " + e.getMessage());
			e.printStackTrace(logOut);
			System.exit(-1);
		}
	}

	/**
	 * Sets the bar maximum to the number of queued builds and advances it by one after each. The
	 * status line drops the absolute form of "." from the build.xml path when it is a prefix,
	 * while the log keeps the full path.
	 */
	protected void doAntTasks() {
		bar.setMaximum(antTasks.size());
		int val = 1;
		for (Iterator<AntTask> i = antTasks.iterator(); i.hasNext();) {
			AntTask curr = i.next();
			String path = new File(curr.pwd, "build.xml").getAbsolutePath();
			String pwdPath = new File(".").getAbsolutePath();
			if (path.startsWith(pwdPath)) {
				path = path.substring(pwdPath.length());
			}
			status.setText("Running ant task: " + path + ":"
					+ ((curr.task == null) ? "default" : curr.task));
			log("Running ant task: " + new File(curr.pwd, "build.xml").getAbsolutePath() + ":"
					+ ((curr.task == null) ? "default" : curr.task));
			Ant ant = new Ant(curr.pwd);
			if (curr.task == null) {
				ant.runTarget();
			} else {
				ant.runTarget(curr.task);
			}
			bar.setValue(val++);
		}
	}

	/**
	 * Shows a progress frame and runs uninstall on the calling thread; any failure shows a dialog,
	 * is logged and exits with -1.
	 */
	public void showUninstaller() {
		try {

			createProgressPanel();
			frame.add(progressPane);
			frame.setTitle(projectName + " Uninstaller");
			frame.pack();
			frame.setVisible(true);
			uninstall();

		} catch (Throwable e) {
			JOptionPane.showMessageDialog(frame,
					"Error uninstaller: " + e.getMessage() + ". See log for details.", "Error",
					JOptionPane.ERROR_MESSAGE);
			log("Error uninstalling: " + e.getMessage());
			e.printStackTrace(logOut);
			System.exit(-1);
		}
	}

	/**
	 * To access mapped files, can use the name passed to addMappedFile, and the installer will know
	 * where the files were put.
	 * 
	 * @throws IOException
	 */
	protected void zipContents() throws IOException {
		numFiles = 0;
		Zip zip = new Zip(new File(tempDir, CONTENTS_FILE));
		zip.addAll(contents, this);
		whileZipping(zip, this);
		zip.finish();

		PrintWriter out = new PrintWriter(new FileWriter(new File(tempDir, FILE_CONTENTS_DESCRIPTOR)));
		out.println(TAG_NUMFILES + "=" + numFiles);
		out.flush();
		out.close();
	}

	/**
	 * Add more to the zip here.
	 * 
	 * @param zip
	 * @param listener
	 * @throws IOException
	 */
	protected void whileZipping(Zip zip, Listener listener) throws IOException {
	}

	/**
	 * Writes a setup script, collects the support classes and packs the jar in this order: the
	 * manifest main class, the installer classes from buildRoot, the support classes by root, the
	 * registry library package, its native file, and then the whole staging folder. On success it
	 * swaps the bar for the Run button.
	 */
	private void makeJar() throws IOException, InterruptedException {
		status.setText("Creating installer jar...");
		try {

			PrintWriter execOut = new PrintWriter(new FileWriter(new File(tempDir, "setup")));
			// The script starts instanceClass with META-INF/ as the class path.
			execOut.println("java -cp META-INF/ " + instanceClass.getName());
			execOut.close();

			Map<File, List<Class>> supportClassesByRoot = new HashMap<File, List<Class>>();
			getSupportClassesByRoot(supportClassesByRoot);
			destArchive.getParentFile().mkdirs();

			Jar jar = new Jar(destArchive);

			jar.manifest.setMainClass(instanceClass);

			// todo: don't muddy where package root is.
			// todo: support subpackages.
			jar.addClasses(buildRoot, installClasses);

			for (Iterator<File> i = supportClassesByRoot.keySet().iterator(); i.hasNext();) {
				File curr = i.next();
				jar.addClasses(curr, supportClassesByRoot.get(curr));
			}

			jar.addPackage(classRoot(RegistryKey.class), "ca.beq.util.win32.registry");
			jar.add(registryDll);
			// This also fires add events into onEvent and raises numFiles, but the descriptor was
			// already written, so the packed count does not change.
			jar.addAllIn(tempDir, this);
			jar.finish();
			status.setText("Wrote: " + destArchive.getAbsolutePath());
			log("Wrote: " + destArchive.getAbsolutePath());
			bar.setVisible(false);
			runButton.setText("Run: " + destArchive.getAbsolutePath());
			runButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Starts the built jar in a child JVM and exits this process once execAssert
					// returns.
					String[] runArgs = { "java", "-jar", destArchive.getAbsolutePath() };
					try {
						status.setText("Running: " + destArchive.getAbsolutePath());
						new SimpleRunner(runArgs).execAssert();
						System.exit(0);
					} catch (Exception e) {
						dieWithError("Error running: " + e.getMessage() + ".", e);
					}

				}
			});
			runButton.setVisible(true);
		} catch (Throwable e) {

			JOptionPane.showMessageDialog(frame, "Error zipping: " + e.getMessage()
					+ ". See log for details.", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
			log("Error zipping: " + e.getMessage());
			e.printStackTrace(logOut);
			System.exit(-1);
		}
	}

	protected void die(String msg) {
		showError(msg);
		System.exit(-1);
	}

	/**
	 * Sends the trace to stderr and the log, closes the log, then shows the message with the log
	 * location and exits with -1.
	 */
	protected void dieWithError(String msg, Throwable e) {
		e.printStackTrace(System.err);
		log(msg + ((e != null) ? (": " + e.getMessage()) : ""));
		e.printStackTrace(logOut);
		logOut.flush();
		logOut.close();
		dieWithError(msg);
	}

	protected void dieWithError(String msg) {
		showError(msg + "  See log for details. (" + logFile.getAbsolutePath() + ")");
		System.exit(-1);
	}

	/**
	 * Shows the dialog and, when a throwable is given, writes its trace to the log; the
	 * one-argument form also logs the message.
	 */
	protected void showError(String msg, Throwable e) {
		JOptionPane.showMessageDialog(frame, msg, "Error", JOptionPane.ERROR_MESSAGE);
		if (e != null) {
			e.printStackTrace(logOut);
		}
	}

	protected void showError(String msg) {
		showError(msg, null);
		log(msg);
	}

	protected void showMessage(String msg) {
		JOptionPane.showMessageDialog(frame, msg, "Installation Complete",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Override to include more classes if needed.
	 * 
	 * @param supportClassesByRoot
	 */
	protected void getSupportClassesByRoot(Map<File, List<Class>> supportClassesByRoot) {
		List<Class> envClasses = new ArrayList<Class>();
		envClasses.add(Launcher.class);
		supportClassesByRoot.put(classRoot(Launcher.class), envClasses);

		// Both lists share one root when this project's build holds the classes.
		List<Class> utilClasses = supportClassesByRoot.containsKey(classRoot(OldInstaller.class))
				? supportClassesByRoot.get(classRoot(OldInstaller.class)) : new ArrayList<Class>();
		utilClasses.add(OldInstaller.class);
		utilClasses.add(Registry.class);
		utilClasses.add(FileSystem.class);
		utilClasses.add(Shortcut.class);
		utilClasses.add(JanelLaunchDescriptor.class);
		utilClasses.add(Service.class);
		utilClasses.add(Util.class);
		utilClasses.add(Listener.class);
		utilClasses.add(NoSuchMarkerException.class);
		utilClasses.add(FileSet.class);
		utilClasses.add(FileMask.class);
		utilClasses.add(SimpleRunner.class);
		utilClasses.add(Zip.class);
		utilClasses.add(ZipBasedCompressor.class);
		utilClasses.add(Event.class);
		supportClassesByRoot.put(classRoot(OldInstaller.class), utilClasses);
	}

	/** The class folder (or jar) the given class was loaded from. */
	protected static File classRoot(Class c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new RuntimeException("Cannot locate the classes of " + c.getName(), e);
		}
	}

	/**
	 * Handles events from zip, writes installed file manifest to well known location
	 * (install.lst)
	 */
	@Override
	public boolean onEvent(Object notifier, Event event) {
		if (event instanceof ZipBasedCompressor.AddFileEvent) {
			status.setText("Added: " + ((ZipBasedCompressor.AddFileEvent) event).added);
			bar.setValue(bar.getValue() + 1);
			numFiles++;
		} else if (event instanceof ZipBasedCompressor.AddStartEvent) {
			bar.setValue(0);
			// The start event's count is cast to int to become the bar maximum.
			bar.setMaximum((int) ((ZipBasedCompressor.AddStartEvent) event).numFiles);
		} else if (event instanceof ZipBasedCompressor.ExtractFileEvent) {
			status.setText("Extracted: " + ((ZipBasedCompressor.ExtractFileEvent) event).extracted.getName());
			bar.setValue(bar.getValue() + 1);
			// Paths are written in extraction order; uninstall reads them back newest first.
			installListOut.println(((ZipBasedCompressor.ExtractFileEvent) event).extracted.getAbsolutePath());
		} else if (event instanceof ZipBasedCompressor.ExtractingFileEvent) {
			status.setText("Extracting: " + ((ZipBasedCompressor.ExtractingFileEvent) event).extracting.getName());
		} else if (event instanceof ZipBasedCompressor.ExtractStartEvent) {
			// The list lives inside the install folder, so the final deleteDir in uninstall
			// removes it too.
			File list = new File(extractDir, "install.lst");
			try {
				installListOut = new PrintWriter(new FileWriter(list));
			} catch (IOException e) {
				showError("Error writing to " + list.getAbsolutePath(), e);
				System.exit(-1);
			}
		} else if (event instanceof ZipBasedCompressor.ExtractEndEvent) {
			installListOut.close();
		}
		return true;
	}

	/********* uninstaller ***********/
	public void uninstall() throws Exception {
		extractDir = new File(".").getCanonicalFile();
		if (isWindows()) {
			RegistryKey key = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "software\\" + projectName);
			if (key.exists()) {
				String rootFileName = key.getValue("rootDir").toString();
				File t = new File(rootFileName);
				if (!t.exists()) {
					System.err.println("Install dir of: " + rootFileName
							+ " could not be found.   Using pwd.");
				} else {
					extractDir = t;
				}
				Registry.removeRegistryKey("software\\" + projectName);
				Registry.removeInstallKey(projectName);
			} else {
				System.err.println("Could not find install registry key, trying from pwd.");
			}
		}
		// The list is looked up in extractDir: the registered install folder on Windows, else the
		// current directory.
		File installerList = new File(extractDir, "install.lst");
		if (!installerList.exists()) {
			showError("Could not find installed file list: " + installerList.getAbsolutePath());
			System.exit(-1);
		}

		List<String> fileNames = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(installerList));
		try {
			// newest entries first, so files are removed in reverse install order
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				fileNames.add(0, line);
			}
		} finally {
			in.close();
		}
		int currPos = 0;
		bar.setValue(currPos);
		bar.setMaximum(fileNames.size());

		for (Iterator<String> i = fileNames.iterator(); i.hasNext();) {
			File curr = new File(i.next());
			status.setText("Removing: " + curr.getName());
			curr.delete();
			bar.setValue(currPos++);
		}

		// Removes whatever the list did not cover, such as install.lst itself and files created
		// after install.
		deleteDir(extractDir);
	}

	/********* generic UI stuff ***********/
	protected void doClose() {
		log("Exiting");
	}

	protected void swapToPane(JPanel toPane) {
		currPane.setVisible(false);
		currPane = toPane;
		currPane.setVisible(true);
		frame.pack();
	}

	/**
	 * Exits with -1 if no subclass has set instanceClass and -2 if it cannot be constructed;
	 * otherwise "-c" makes, "-u" uninstalls, no arguments installs, and anything else prints
	 * usage.
	 */
	public static void main(String[] args) {
		if (instanceClass == null) {
			System.err
					.println("Set "
							+ OldInstaller.class.getName()
							+ ".instanceClass with a static initializer in descendant Installer.");
			System.exit(-1);
		}

		OldInstaller installer = null;
		try {
			installer = (OldInstaller) instanceClass.getConstructor(String[].class).newInstance(
					new Object[] { args });
		} catch (Throwable t) {
			// Trims the package for the hint, for example com.x.MyInstaller gives MyInstaller.
			String shortName = instanceClass.getName();
			if (instanceClass.getName().contains(".")) {
				shortName = instanceClass.getName().substring(
						instanceClass.getName().lastIndexOf(".") + 1);
			}
			System.err.println("Error instantiating " + instanceClass.getName()
					+ ".  Ensure a constructor as follows:\n" + "public " + shortName
					+ "(String[] args)");
			t.printStackTrace(System.err);
			System.exit(-2);
		}
		if (args.length > 0 && args[0].equals("-c")) {
			installer.doMake();
		} else if (args.length > 0 && args[0].equals("-u")) {
			installer.showUninstaller();
		} else if (args.length == 0) {
			installer.showExtractor();
		} else {
			System.out.println("Installer.  Args: "
					+ "\n\tdefault (no args) - Run installer\n\t-c - Make installer.\n\t"
					+ "-help - Show this help");
		}
	}

	/**
	 * Opens the maker frame, runs the beforeMake hook and then builds; a failure in the frame or
	 * the hook aborts through dieWithError.
	 */
	protected void doMake() {
		try {
			createMaker();
			beforeMake();
			showMaker();
		} catch (Throwable t) {
			dieWithError("Error during make.  Aborted.", t);
		}
	}

	protected void createMaker() {
		createProgressPanel();
		frame.add(progressPane);
		frame.setTitle(projectName + " Maker");
		frame.pack();
		frame.setVisible(true);
	}

	protected void beforeMake() throws Exception {
	}

	/**
	 * Create a temporary directory, optionally deleted upon JVM exit.
	 * 
	 * @param name
	 *            the directory name prefix.
	 * @param ext
	 *            the directory name suffix.
	 * @param deleteOnExit
	 *            whether to delete the directory when the JVM exits.
	 * @return the newly created directory, not null.
	 */
	public static File createTempDirectory(String name, String ext, boolean deleteOnExit) {
		int count = 0;
		while (true) {
			File tempDir = new File(getTempDirectory(), (count == 0) ? (name + "." + ext) : (name
					+ count + "." + ext));
			if (!tempDir.exists()) {
				tempDir.mkdirs();
				if (deleteOnExit) {
					Runtime.getRuntime().addShutdownHook(new DeleteDirThread(tempDir));
				}
				return tempDir;
			} else {
				count++;
			}
		}
	}

	private static File tmpDir;

	/**
	 * Finds the system temp folder once by creating and deleting a throwaway temp file, then
	 * caches it in tmpDir.
	 */
	public static File getTempDirectory() {
		if (tmpDir == null) {
			try {
				File tmpFile = File.createTempFile("blarg", "blarg");
				tmpDir = tmpFile.getParentFile();
				tmpFile.delete();
			} catch (IOException e) {
				throw new RuntimeException("Error determining temporary directory", e);
			}
		}
		return tmpDir;
	}

	/**
	 * Shutdown hook that removes a folder tree when the JVM exits.
	 */
	public static class DeleteDirThread extends Thread {
		private final File dir;

		public DeleteDirThread(File dir) {
			this.dir = dir;
		}

		@Override
		public void run() {
			deleteDir(dir);
		}
	}

	/**
	 * Depth-first: contents go before the folder, because File.delete fails on a non-empty
	 * directory.
	 */
	protected static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File currFile = files[i];
			if (currFile.isDirectory()) {
				deleteDir(currFile);
			} else {
				currFile.delete();
			}
		}
		dir.delete();
	}

	public static final String PLATFORM_LINUX = "linux";
	public static final String PLATFORM_WINDOWS = "windows";

	/**
	 * Reports windows only when the file separator is a backslash; every other system is reported
	 * as linux.
	 */
	public static String getPlatform() {
		if (System.getProperty("file.separator").equals("\\")) {
			return PLATFORM_WINDOWS;
		}
		return PLATFORM_LINUX;
	}

	public static boolean isWindows() {
		return getPlatform().equals(PLATFORM_WINDOWS);
	}

	public static boolean isLinux() {
		return getPlatform().equals(PLATFORM_LINUX);
	}

	/**
	 * Copies in 10 KB chunks until read returns 0 or -1, then closes both streams, including the
	 * caller's input.
	 */
	public static void copyFile(InputStream fis, File toFile) throws IOException {
		FileOutputStream fos = new FileOutputStream(toFile, false);
		try {
			byte[] buff = new byte[10240];
			for (int read = fis.read(buff); read > 0; read = fis.read(buff)) {
				fos.write(buff, 0, read);
				fos.flush();
			}
		} finally {
			if (fis != null)
				fis.close();
			fos.flush();
			fos.close();
		}
	}

	/**
	 * Opens the source and delegates, which closes it.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		InputStream fis = new FileInputStream(fromFile);
		copyFile(fis, toFile);
	}

	/**
	 * Worker for the install: runs the beforeExtraction hook, prepares the target, unpacks the
	 * payload, copies mapped files, registers on Windows and then calls afterExtract. Failures in
	 * most steps end in dieWithError.
	 */
	public class Extractor implements Runnable {

		private final OldInstaller installer;

		public Extractor(OldInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void run() {
			try {
				beforeExtraction();
				extractDir = new File(text.getText());
				// An existing target is first renamed beside itself, for example /opt/app to
				// /opt/app.old, and then a fresh target folder is made.
				if (extractDir.exists()) {
					File dest = new File(extractDir.getParentFile(), extractDir.getName() + ".old");
					log("Renamed exising destination: " + extractDir.getAbsolutePath() + " to:"
							+ dest.getAbsolutePath());
					extractDir.renameTo(dest);
				}
				extractDir = new File(text.getText());
				if (!extractDir.exists()) {
					if (!extractDir.mkdirs()) {
						die("Could not create: " + extractDir.getAbsolutePath()
								+ ".  Permission problem?");
					}
				}
				int size = 0;

				InputStream descStream = getClass().getResourceAsStream("/" + FILE_CONTENTS_DESCRIPTOR);
				if (descStream == null) {
					dieWithError("Could not find descriptor: " + FILE_CONTENTS_DESCRIPTOR);
				}
				BufferedReader cin = new BufferedReader(new InputStreamReader(descStream));
				// A line such as numFiles=42 gives 42, taking the text after the tag and its "=".
				for (String read = cin.readLine(); read != null; read = cin.readLine()) {
					if (read.startsWith(TAG_NUMFILES)) {
						size = Integer.parseInt(read.substring(TAG_NUMFILES.length() + 1));
					}
				}
				cin.close();

				bar.setValue(0);
				bar.setMaximum(size);
				BufferedInputStream in = new BufferedInputStream(getClass().getResourceAsStream(
						"/" + CONTENTS_FILE));
				Zip zip = new Zip(in);
				// Extraction events go to this installer's onEvent, which fills install.lst and
				// drives the bar.
				zip.extractTo(extractDir, installer);

			} catch (Throwable e) {
				dieWithError("Error extracting", e);
			}
			try {
				// Lines starting with "#" are skipped. "name|path" copies resource /name to path,
				// and a line without a bar is used as both the resource name and the output path.
				// These copies are not listed in install.lst.
				InputStream min = getClass().getResourceAsStream("/mapped.lst");
				if (min != null) {
					status.setText("Extracting mapped files.");
					BufferedReader rin = new BufferedReader(new InputStreamReader(min));
					for (String read = rin.readLine(); read != null; read = rin.readLine()) {
						if (!read.startsWith("#")) {
							File outFile = new File(read);
							String inName = read;
							if (read.contains("|")) {
								String split[] = read.split("\\|");
								outFile = new File(substituteVariables(split[1]));
								inName = split[0];
							}
							IOUtil.copyAndClose(getClass().getResourceAsStream("/" + inName),
									new FileOutputStream(outFile));
						}

					}
				}
			} catch (Throwable e) {
				dieWithError("Error extracting mapped files", e);
			}

			// Copies the registry native file into %SystemRoot%\system32, records rootDir under
			// HKLM software\<project>, and adds an uninstall command that runs uninstall.jar in
			// the install folder. A failed native copy is only reported.
			if (isWindows()) {
				String systemRoot = System.getenv("SystemRoot");
				if (systemRoot == null) {
					die("Windows install not cabable on this version, require %SystemRoot% variable pointing to c:\\winxp or similar");
				}
				File libDir = new File(systemRoot + "\\system32");
				if (!libDir.exists()) {
					die("Lib directory does not exist: " + libDir.getAbsolutePath()
							+ ".  Can't continue.");
				}
				try {
					File regDLLDest = new File(libDir, "jRegistryKey.dll");
					copyFile(getClass().getResourceAsStream("/jRegistryKey.dll"), regDLLDest);
				} catch (IOException e) {
					showError("Error installing registry support dll: " + e.getMessage()
							+ ".  See log.");
					e.printStackTrace(logOut);
				}
				Registry.setRegistryValue("software\\" + projectName, "rootDir",
						getWorkingDir(extractDir));
				Registry.InstallKey installKey = Registry.addInstallKey(projectName);
				installKey.setUninstallCommand("java -jar \"" + extractDir.getAbsolutePath()
						+ "\\uninstall.jar\"");
				status.setText("Installed uninstall key");
			}
			try {
				afterExtract(extractDir);
			} catch (Throwable e) {
				dieWithError("Error during post extraction processing", e);
			}
		}

		/**
		 * Placeholder for variable substitution; currently returns the string unchanged.
		 * @param string
		 * @return
		 */
		private String substituteVariables(String string) {
			return string;
		}
	}

	/**
	 * Logs the message and shows it in the status label.
	 */
	protected void setStatus(String msg) {
		log(msg);
		status.setText(msg);
	}

	/******************* script and shell helpers **********/

	protected static void makeScript(File envFile, String[] args, File scriptFile) {
		String[] cmd = new String[2 + (scriptFile != null ? 1 : 0) + (args == null ? 0 : args.length)];
		int pos = 0;
		cmd[pos++] = "--make-script";
		if (scriptFile != null) {
			cmd[pos++] = scriptFile.getAbsolutePath();
		}
		cmd[pos++] = envFile.getAbsolutePath();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				cmd[pos + i] = args[i];
			}
		}
		new Launcher(cmd).run();
	}

	/**
	 * Makes a default script for each file in the folder whose name ends in .env, in any case.
	 */
	protected static void makeScripts(File inDir) {
		File files[] = inDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File curr = files[i];
			if (curr.getName().toUpperCase().endsWith(".ENV")) {
				makeScript(curr, null, null);
			}
		}
	}

	/**
	 * Runs the command and waits; it returns the exit code, or -255 if launching or waiting threw,
	 * and any negative result prints an error.
	 */
	protected static int exec(String[] cmd) {
		int result = -255;
		System.out.println("Executing: " + arrayToString(cmd));
		try {
			result = Runtime.getRuntime().exec(cmd).waitFor();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (result < 0) {
			System.err.println("Error executing.");
		}
		return result;
	}

	/**
	 * Adds a symbolic link to the file in ~/Desktop with ln -s, only if that folder exists.
	 */
	protected static void linkToGnomeDesktop(File file) {
		File desktop = new File(System.getProperty("user.home"), "Desktop");
		if (desktop.exists()) {
			exec(new String[] { "ln", "-s", file.getAbsolutePath(), desktop.getAbsolutePath() });
		}
	}

	/**
	 * Joins with single spaces, so {"ln", "-s"} gives "ln -s" and an empty array gives "".
	 */
	public static String arrayToString(String[] in) {
		String result = "";
		for (int i = 0; i < in.length; i++) {
			result += in[i];
			if (i + 1 < in.length) {
				result += " ";
			}
		}
		return result;
	}
}
