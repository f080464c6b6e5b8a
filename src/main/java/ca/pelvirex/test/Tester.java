/*
 * Command-line test driver. main reads etc/antTasks.list, whose non-blank lines not starting with
 * # have the form buildFile[:targets[:buildRoots]]. For each line it builds a URLClassLoader from
 * the build directories plus jars found under lib or ../lib, then constructs Tester through that
 * loader by reflection. The constructor runs the Ant targets on a separate thread with a
 * three-minute limit. It then walks the build directories, loads each .class file and invokes its
 * static @Test methods, printing pass or failure.
 */
package ca.pelvirex.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public class Tester {
	/**
	 * Resolved against the current working directory.
	 */
	private static final String ANT_TASK_FILE = "etc/antTasks.list";
	/**
	 * Runs the given targets in order, or the default target, and stores any Throwable in thrown
	 * instead of rethrowing it. As a build listener it echoes info messages to stdout and warnings
	 * and errors to stderr; other priorities are dropped.
	 */
	public class AntRunner implements Runnable, BuildListener{
		private File buildFile;
		private String[] tasks;
		public Throwable thrown;
		public AntRunner(File buildFile, String[] tasks){
			this.buildFile = buildFile;
			this.tasks = tasks;
		}
		public void run() {
			try {
				Ant ant;
				// A directory entry falls back to its build.xml through Ant(File).
				if(buildFile.isDirectory()){
					ant = new Ant(buildFile);
				}else{
					ant = new Ant(buildFile.getParentFile(), buildFile);
				}
				ant.project.addBuildListener(this);
				// A failing target throws out of the loop, so later targets in the list do not
				// run.
				if(tasks != null){
					for(int i=0; i<tasks.length; i++){
						System.out.println("Running task: " + ant.getBuildFile().getAbsolutePath() + ":" + tasks[i]);
						ant.runTarget(tasks[i]);
					}
				}else{
					System.out.println("Running default task: " + ant.getBuildFile().getAbsolutePath());
					ant.runTarget();
				}
			} catch (Throwable t) {
				System.err.println("Caught exception: " + t.getMessage());
				t.printStackTrace(System.out);
				this.thrown = t;
			}
		}
		public void buildFinished(BuildEvent event) {
		}
		public void buildStarted(BuildEvent event) {
		}
		public void messageLogged(BuildEvent event) {
			if(event.getPriority() == Project.MSG_INFO){
				System.out.println("  " + event.getMessage());
			}
			if(event.getPriority() == Project.MSG_ERR || event.getPriority() == Project.MSG_WARN){
				System.err.println("  " + event.getMessage());
			}
		}
		public void targetFinished(BuildEvent event) {
		}
		public void targetStarted(BuildEvent event) {
		}
		public void taskFinished(BuildEvent event) {
		}
		public void taskStarted(BuildEvent event) {
		}
	}
	
	/**
	 * Set in main from the DEBUG environment variable; any value, even an empty one, enables it.
	 */
	private static boolean isDebugEnabled = false;
	
	public static void main(String[] args) {
		isDebugEnabled = System.getenv("DEBUG") != null;
		File taskFile = new File(ANT_TASK_FILE);
		if(!taskFile.exists()){
			System.err.println("Could not find ant task file: " + ANT_TASK_FILE);
			System.exit(-1);
		}
		try {
			// First use a sticky classpath to hold the system libraries
			List<File> rootCP = new ArrayList<File>();
			File libDir = new File("lib");
			// ./lib is checked first, then ../lib; jars are collected recursively.
			if(libDir.exists()){
				rootCP = getLibs(rootCP, libDir);
			}else{
				libDir = new File("../lib");
				if(libDir.exists()){
					rootCP = getLibs(rootCP, libDir);
				}else{
					System.out.println("no lib dir found.  might fail with classpath errors.");
				}
			}
			
			BufferedReader in = new BufferedReader(new FileReader(taskFile));
			for(String line = in.readLine(); line != null; line = in.readLine()){
				line = line.trim();
				if(line.equals("") || line.startsWith("#")){
					continue;
				}
				// For example "proj/build.xml:compile,test:proj/classes" gives build file
				// proj/build.xml, targets compile and test, and build root proj/classes.
				String[] parts = line.split(":");
				File buildFile = new File(parts[0]);
				if(!buildFile.exists()){
					System.err.println("Could not find referenced build file: " + parts[0] + " in: " + line);
				}else{
					File projectRoot = buildFile;
					if(!projectRoot.isDirectory()){
						projectRoot = buildFile.getParentFile();
					}
					String[] tasks = null;
					if(parts.length > 1){
						tasks = parts[1].split(",");
					}
					List<File> buildCP = new ArrayList<File>();
					// Roots that do not exist are reported and left out, so buildCP can end up
					// empty, which the constructor reports by skipping the scan.
					if(parts.length > 2){
						String[] buildRoots = parts[2].split(",");
						for(int i=0; i<buildRoots.length; i++){
							File root = new File(buildRoots[i]);
							if(!root.exists()){
								System.err.println("Found invalid specified build root:" + buildRoots[i] + " for project root: " + parts[0]);
							}else{
								buildCP.add(root);
							}
						}
					}else{
						// Without explicit roots, build/java under the project root is used if it
						// exists, otherwise build.
						File buildRoot = new File(projectRoot, "build/java");
						if(!buildRoot.exists()){
							buildCP.add(new File(projectRoot, "build"));
						}else{
							buildCP.add(buildRoot);
						}
					}
					
					// Collect the urls that make up this classpath
					URL[] cp = new URL[rootCP.size() + buildCP.size()];
					// Build directories are placed before the library jars, so the loader searches
					// project classes first.
					int pos = 0;
					System.out.println("Running tests from: " + parts[0]);
					debug("with classpath:");
					Iterator<File> buildIter = buildCP.iterator();
					while(buildIter.hasNext()){
						File curr = buildIter.next();
						// A build dir may lie outside the project root, so its full path is shown.
						debug("  " + curr.getAbsolutePath());
						// toURL names a folder (trailing '/') only if it exists; the build fills it later.
						curr.mkdirs();
						cp[pos++] = curr.toURL();
					}
					Iterator<File> rootIter = rootCP.iterator();
					while(rootIter.hasNext()){
						File curr = rootIter.next();
						debug("  " + curr.getAbsolutePath());
						cp[pos++] = curr.toURL();
					}
				
					// Delegates to Tester's own loader as parent.
					ClassLoader loader = new URLClassLoader(cp, Tester.class.getClassLoader());
					Class tester = loader.loadClass(Tester.class.getName());
					try {
						Thread.currentThread().setContextClassLoader(loader);
						// Argument types must match the public constructor's signature exactly.
						// Any Throwable is caught per line, so the remaining lines still run.
						tester.getConstructor(File.class, List.class, File.class, String[].class).newInstance(projectRoot, buildCP, buildFile, tasks);
					}catch (Throwable e) {
						System.err.println("Error running tests for: " + parts[0]);
						e.printStackTrace(System.err);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private static void debug(String msg){
		if(isDebugEnabled){
			System.out.println("DEBUG|" + msg);
		}
	}
	
	/**
	 * The scan runs after the Ant step whether that step succeeded, failed or timed out.
	 */
	public Tester(File projectRoot, List<File> buildDirs, File buildFile, String[] tasks) throws IOException, ClassNotFoundException{
		// First use the standard antTask object
		AntRunner antRunner = new AntRunner(buildFile, tasks);
		timedRun(antRunner, 180000);
		
		// Scan the build dirs for static test methods
		if(buildDirs.isEmpty()){
			System.out.println("Skipping scan, as no build dirs");
		}
		Iterator<File> dirIter = buildDirs.iterator();
		while(dirIter.hasNext()){
			File curr = dirIter.next();
			scanForTests(curr, curr);
		}
	}
	
	/**
	 * Waits with join in 500 ms steps and counts requested wait time, not elapsed time; 180000 ms
	 * allows 360 waits. An interrupted wait adds nothing and the loop retries. A thread still
	 * alive at the limit is stopped.
	 */
	private void timedRun(Runnable toRun, long timeoutInMS){
		Thread thread = new Thread(toRun);
		thread.start();
		long slept = 0;
		while(thread.isAlive() && slept < timeoutInMS){
			try {
				synchronized(thread){
					thread.join(500);
					slept += 500;
				}
			} catch (InterruptedException e) {
				// Ignored, as we're just going to wait again
			}
		}
		if(thread.isAlive() && slept >= timeoutInMS){
			thread.stop(); //not pretty but it gets the job done
			System.err.println("Timeout after: " + timeoutInMS);
		}
	}
	
	/**
	 * Recursion appends into the same list, so jars from subdirectories are added depth-first in
	 * listFiles order.
	 */
	private static List<File> getLibs(List<File> libs, File libDir){
		if(libDir == null){
			return libs;
		}
		File[] files = libDir.listFiles();
		for(int i=0; i<files.length; i++){
			File curr = files[i];
			if(curr.isDirectory()){
				getLibs(libs, curr);
			}
			if(curr.getName().toLowerCase().endsWith(".jar")){
				libs.add(curr);
			}
		}
		return libs;
	}
	
	/**
	 * buildRoot stays fixed through the recursion so class names are derived relative to it. For
	 * example, root /p/build and file /p/build/a/B$C.class give "a/B$C.class", then "a/B$C", then
	 * "a.B$C", the binary name forName expects.
	 */
	private void scanForTests(File buildRoot, File currDir) throws ClassNotFoundException{
		if(currDir == null){
			return;
		}
		System.out.println("Scanning for tests in: " + currDir.getAbsolutePath());
		File[] files = currDir.listFiles();
		for(int i=0; i<files.length; i++){
			File curr = files[i];
			if(curr.isDirectory()){
				scanForTests(buildRoot, curr);
			}else if(curr.getName().toLowerCase().endsWith(".class")){
				String className = curr.getAbsolutePath().substring(buildRoot.getAbsolutePath().length()+1);
				className = className.substring(0, className.length() - 6);
				className = className.replaceAll("/", ".");
				debug("Loading: " + className);
				// Resolved through the URLClassLoader that includes the build roots, set by main.
				Class asClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				Method[] methods = asClass.getDeclaredMethods();
				for(int m=0; m<methods.length; m++){
					Method currMethod = methods[m];
					// Lets private static test methods be invoked.
					currMethod.setAccessible(true);
					if(currMethod.isAnnotationPresent(Test.class)){
						if(Modifier.isStatic(currMethod.getModifiers())){
							try {
								System.out.println("Running test: " +  asClass.getName() + "." + currMethod.getName());
								// Passes null for each parameter, so test methods may take none.
								Object result = currMethod.invoke(asClass, new Object[currMethod.getParameterCount()]);
								// A false Boolean result prints FAILED. Other return types,
								// including void, pass whenever no exception escapes.
								if(currMethod.getReturnType().equals(boolean.class) || currMethod.getReturnType().equals(Boolean.class)){
									if(!(Boolean)result){
										System.err.println("FAILED: returned failure\ntest: " +  asClass.getName() + "." + currMethod.getName());
									}else{
										System.out.println("Passed.");
									}
								}else{
									System.out.println("Passed.");
								}								
							} catch (InvocationTargetException e) {
								// An exception thrown by the test itself is reported as a failure
								// with its message.
								Throwable cause = e.getCause();
								if(cause == null){
									System.err.println("Error running test: " +  asClass.getName() + "." + currMethod.getName());
									e.printStackTrace(System.err);
								}else{
									System.err.println("FAILED: " + cause.getMessage() + "\ntest: " + asClass.getName() + "." + currMethod.getName());
									cause.printStackTrace(System.err);
								}
							} catch (IllegalArgumentException e) {
								System.err.println("Error running test: " +  asClass.getName() + "." + currMethod.getName());
								e.printStackTrace(System.err);
							} catch (IllegalAccessException e) {
								System.err.println("Error running test: " +  asClass.getName() + "." + currMethod.getName());
								e.printStackTrace(System.err);
							}
						}else{
							// Annotated instance methods are reported and not run.
							System.err.println("Invalid test method: " + asClass.getName() + "." + currMethod.getName() + "\nMust be static in order to be executed.");
						}
					}
				}
			}
		}
	}
}
