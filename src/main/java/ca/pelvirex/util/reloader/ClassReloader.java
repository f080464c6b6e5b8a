package ca.pelvirex.util.reloader;

import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.util.net.InapropriateURLException;
import ca.pelvirex.util.net.URLMonitor;
import ca.pelvirex.util.net.URLMonitorListener;
import ca.pelvirex.util.net.URLMonitorManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The ClassReloader is a ClassLoader which provides a runtime-programmatically-specified
 * set of classes to load.  Class reloading is triggered by modifications to the
 * class files in the folder.
 * 
 */
public class ClassReloader extends ClassLoader implements URLMonitorListener {
	private static Logger log = Logger.getLogger(ClassReloader.class);
	private static final URLConfigurationEntry CFG_CLASS_URLS = new URLConfigurationEntry(
			"monitorURLs",
			"build",
			"a list of URLs which are monitored for changes and from which classes can be loaded. (currently only 'file://' urls which are directories are supported.");
	
	private Collection classURLs = new ArrayList();

	/**
	 * Set only by wrapRunnable, so this stays null until a runnable has been wrapped, and each
	 * wrap replaces it.
	 */
	private static ClassReloader instance = null;

	static public ClassReloader getInstance() {
		return instance;
	}

	/**
	 * Wraps a a Runnable.class which will be constructed with the System
	 * classLoader as as parent.
	 * 
	 * @param runnableClass
	 * @return
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	public static Runnable wrapRunnable(Class runnableClass) throws InstantiationException, ClassNotFoundException {
		return wrapRunnable(runnableClass, ClassLoader.getSystemClassLoader());
	}
	
	/**
	 * Wraps a Runnable.class which will be constructed with the parent as a parent ClassLoader using
	 * reflection no-arg constructor.
	 * 
	 * @param runnableClass
	 * @param parent
	 * @return
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static Runnable wrapRunnable(Class runnableClass, ClassLoader parent) throws InstantiationException, ClassNotFoundException {
		// The runnable class is loaded again through the new loader, so classes it resolves go
		// through this loader rather than the one that loaded runnableClass.
		instance = new ClassReloader(parent);
		instance.setClassURLs(configuredURLs());
		Class toConstruct = instance.loadClass(runnableClass.getName());
		log.debug("Constructed class classloader is a: "
				+ toConstruct.getClassLoader().getClass().getName());
		// Construction uses the no-arg constructor; the cast holds only if the reloaded class
		// still implements Runnable as seen by the parent loader.
		return (Runnable) ReflectionCache.getCache(toConstruct).construct();
	}

	/**
	 * The configured class URLs; a value without a scheme is a folder relative to the working
	 * directory.
	 */
	private static Collection configuredURLs() {
		Collection urls = new ArrayList();
		for (String value : CFG_CLASS_URLS.getStringValues()) {
			try {
				urls.add(value.contains(":") ? new URL(value) : new File(value).getAbsoluteFile().toURI().toURL());
			} catch (MalformedURLException e) {
				log.warn("Bad class URL: " + value + ".  Ignoring.");
			}
		}
		return urls;
	}

	protected Map classInstancesByClass = new HashMap();
	/**
	 * Keyed by binary class name; holds the latest redefinition, which loadClass and findClass
	 * return ahead of any parent lookup.
	 */
	protected Map changedClasses = new HashMap();

	protected Collection delegates = new ArrayList();
	protected Collection monitors = new ArrayList();
	Collection baseDirs = null;

	public ClassReloader(ClassLoader parent) {
		super(parent);
		URLMonitorManager.getInstance().addListener(this);
	}

	@SuppressWarnings("unchecked")
	public void setClassURLs(Collection urls) {
		//Detach from old monitors.
		monitors.clear();
		// The collection is kept by reference, not copied; onChange matches changed URLs against
		// whatever it holds at that time.
		classURLs = urls;
		
		for (Iterator iterator = urls.iterator(); iterator.hasNext();) {
			URL currURL = (URL) iterator.next();
			try {
				// A URL that no monitor accepts is logged and skipped; the rest are still
				// monitored.
				URLMonitorManager.getInstance().monitor(currURL);
				log.info("Now monitoring: " + currURL);
			} catch (InapropriateURLException e) {
				log.warn("Could not find a monitor to monitor: " + currURL + ".  Ignoring.");
			}
		}
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		log.debug("Loading class: " + name);
		// A redefined class wins over normal delegation, so names defined in onChange resolve to
		// their newest bytes.
		Class cached = (Class) changedClasses.get(name);
		if (cached == null) {
			// Classes found under the class URLs are defined here, ahead of the parent.
			cached = findLoadedClass(name);
			try {
				cached = cached != null ? cached : findClass(name);
			} catch (ClassNotFoundException e) {
				cached = loadClass(name, true);
			}
		} else {
			log.debug("Found changed class.");
		}
		return cached;
	}

	/**
	 * Is notified of a url change.
	 */
	public void onChange(URLMonitor monitor, URL changed) {
		log.debug("URLChange event: " + changed);
		// The suffix check ignores case, so ".CLASS" and ".class" both count.
		if (changed.toString().toUpperCase().endsWith(".CLASS")) {
			log.debug("Changed url is a class.");
			for (Iterator iterator = classURLs.iterator(); iterator.hasNext();) {
				URL currURL = (URL) iterator.next();
				// Plain string prefix match, so each monitored URL should end with a slash for the
				// remainder to be a relative path such as "foo/Bar.class".
				if (changed.toString().startsWith(currURL.toString())) {
					// This is one of our class file URLs - get the class file
					// name.
					String fileName = changed.toString().substring(
							currURL.toString().length());
					String className = getClassNameByFileName(fileName);
					log.debug("Class is " + className + " in: " + currURL);
					try {
						// Dropping the first 5 characters turns "file:/dir/" into "/dir/"; only
						// file URLs give a usable path here.
						File src = new File(currURL.toString().substring(5), fileName);
						log.debug("Reading from file: " + src.getAbsolutePath());
						byte[] classBytes = Files.readAllBytes(src.toPath());
						log.debug("Read " + classBytes.length + " bytes from " + currURL + " as " + className
								+ ".  defining class...");
						// A loader may define a given name only once, so each version gets a loader
						// of its own.
						Class changedClass = new Version().define(className, classBytes);
						log.info("Reloaded class: " + changedClass.getName());

						changedClasses.put(changedClass.getName(), changedClass);
						reloadClassInstances(changedClass);

						// The first monitored URL that matches handles the change; later ones are
						// not checked.
						return;
					} catch (IOException | ClassFormatError e) {
						// A class file still being written fails here; its next change reloads it.
						log.warn("Error reading class information from: " + currURL, e);
					}
				}
			}
		} else {
			log.info("Changed URL is not a class, ignoring: " + changed);
		}
	}

	/**
	 * Reloads/constructs all instances of the changed class.
	 * 
	 * @param changedClass
	 */
	private void reloadClassInstances(Class changedClass) {
		Collection instances = (Collection) classInstancesByClass.get(changedClass
				.getName());
		if (instances != null) {
			for (Iterator i = instances.iterator(); i.hasNext();) {
				Reloadable instance = (Reloadable) i.next();
				instance.onReload(changedClass);
			}
		}
	}

	/**
	 * Returns a classname from a class file name. Changes slashes to periods and
	 * removes the trailing .class. e.g. foo/Bar.class becomes foo.Bar.
	 * 
	 * @param fileName
	 * @return
	 */
	private String getClassNameByFileName(String fileName) {
		// The length of ".class" is removed whatever the case of the suffix, e.g. "foo/Bar.CLASS"
		// gives "foo/Bar".
		fileName = fileName.substring(0, fileName.length() - ".class".length());
		return TextUtil.replace("/", fileName, ".");
	}

	/**
	 * Adds this component for reload notification on changes to its own class.
	 * 
	 * @param toInform
	 */
	public void registerReloadable(Reloadable toInform) {
		registerReloadable(toInform, toInform.getClass());
	}

	/**
	 * Listeners pile up per class name; registering the same object twice gets it notified twice.
	 */
	public void registerReloadable(Reloadable toInform, Class onChangeOf) {
		Collection instances = (Collection) classInstancesByClass.get(onChangeOf.getName());
		if (instances == null) {
			instances = new ArrayList();
			classInstancesByClass.put(onChangeOf.getName(), instances);
		}
		instances.add(toInform);
	}

	/**
	 * Return true if there is at least one delegate registered, false otherwise.
	 * 
	 * @return
	 */
	public boolean hasDelegates() {
		return !delegates.isEmpty();
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		log.debug("finding class: " + name);
		Class toFind = (Class) changedClasses.get(name);
		for (Iterator i = classURLs.iterator(); toFind == null && i.hasNext();) {
			try (InputStream in = new URL((URL) i.next(), name.replace('.', '/') + ".class").openStream()) {
				byte[] b = in.readAllBytes();
				toFind = defineClass(name, b, 0, b.length);
			} catch (IOException e) {
				// not under this URL
			}
		}
		if (toFind == null) {
			toFind = super.findClass(name);
		}
		return toFind;
	}

	/**
	 * Defines one version of a changed class; every other name resolves through the reloader.
	 */
	private class Version extends ClassLoader {
		Version() {
			super(ClassReloader.this);
		}

		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class c = findLoadedClass(name);
			return c != null ? c : ClassReloader.this.loadClass(name);
		}

		Class define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

}
