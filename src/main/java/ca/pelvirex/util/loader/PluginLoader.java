/*
 * Keeps one URL class loader for each entry of a plugin directory, plus one for the directory
 * itself, and answers class lookups by asking each of them in turn. A monitor on the directory and
 * each loader's own watch feed onEvent. onEvent swaps in a fresh loader for the affected file
 * under the object lock, then announces the swap on the message bus. Classes obtained earlier keep
 * the loader that defined them.
 */
package ca.pelvirex.util.loader;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PluginLoader extends SecureClassLoader implements Listener
{
	/**
	 * Posted on the message bus after a loader is replaced, carrying this loader and the file
	 * whose loader changed.
	 */
	public static class PluginReloadedEvent extends Event
	{
		public File file;
		public PluginLoader pluginLoader;
		public PluginReloadedEvent(PluginLoader pluginLoader,File file)
		{
			this.pluginLoader = pluginLoader;
			this.file = file;
		}
	}
	private static final Logger log = Logger.getLogger(PluginLoader.class);
	/**
	 * Maps each watched file or directory to its loader; every value is a URLPluginReloader, which
	 * findClass and reloadFor cast to.
	 */
	private Map<File,ClassLoader> perFileLoaders = new HashMap<File,ClassLoader>();
	private File pluginDir;
	
	/**
	 * Builds the loaders first, then starts the directory watch that calls onEvent.
	 */
	public PluginLoader(File pluginDir) throws MalformedURLException
	{
		this.pluginDir = pluginDir;
		init();
		FileMonitor.createFor(this, pluginDir);
	}
	
	protected void init() throws MalformedURLException
	{
		
		File[] files = this.pluginDir.listFiles();
		// The directory itself gets a loader keyed by pluginDir; every entry below it, whatever
		// its type, gets one too, unlike create events, which accept only directories and .jar
		// names.
		perFileLoaders.put(pluginDir,new URLPluginReloader(pluginDir,this));
		for (int i = 0; i < files.length; i++) 
		{
			File curr = files[i];
			log.info("Added loader for: "+curr.getAbsolutePath());
			perFileLoaders.put(curr,new URLPluginReloader(curr,this));
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException 
	{
		// Tries loaders in the HashMap's iteration order, which is not fixed, so if two entries
		// hold the same class name, which one wins is not defined.
		for (File key:perFileLoaders.keySet())
		{
			ClassLoader curr = perFileLoaders.get(key);
			try
			{
				// Each per-file loader is a URLClassLoader that asks its parent first; a
				// ClassNotFoundException just moves on to the next entry.
				Class<?> found = curr.loadClass(name);
				if (log.isDebugEnabled())
					log.debug("Found: "+name+" in: "+((URLPluginReloader)curr).file.getAbsolutePath());
				return found;
			}
			catch (ClassNotFoundException e){ /* try next one.*/ }
		}
		// Reached only when every loader failed: logs all searched roots, then throws.
		String msg = "Could not find class:"+name+" in URLPluginReloaders for:\n";
		for (File curr:perFileLoaders.keySet()) msg+= "\t"+curr.getAbsolutePath()+"\n";
		log.warn(msg);
		throw new ClassNotFoundException(name);
	}
	
	public boolean onEvent(Object notifier, Event event) 
	{
		if (event instanceof URLPluginReloader.ClassReloadRequiredEvent)
		{
			URLPluginReloader.ClassReloadRequiredEvent evt = (URLPluginReloader.ClassReloadRequiredEvent)event;
			reloadFor(evt.file);
		}
		else if (event instanceof FileMonitor.FileChangeEvent)
		{
			FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent)event;
			reloadFor(evt.changed);
		}
		else if (event instanceof FileMonitor.FileCreateEvent)
		{
			// A created entry gets a loader only if it is a directory or its name ends in .jar in
			// any letter case, e.g. Plugin.JAR.
			FileMonitor.FileCreateEvent evt = (FileMonitor.FileCreateEvent)event;
			File file = new File(evt.within,evt.created);
			if (!file.exists())
				log.warn("Expected created file to exist: "+file.getAbsolutePath()+" root: "+evt.within.getAbsolutePath()+" name: "+evt.created);
			else if (file.isDirectory() || file.getName().toUpperCase().endsWith(".JAR"))
				reloadFor(file);
		}
		else log.warn("Unknown event: "+event+" from: "+notifier);
		// Returns true whatever the event.
		return true;
	}
	/**
	 * Replaces the loader for a file with a fresh one, so later findClass calls see new class
	 * versions. The old loader is dropped, not closed; its watch is stopped.
	 */
	private synchronized void reloadFor(File file) 
	{
		URLPluginReloader old = (URLPluginReloader) perFileLoaders.remove(file);
		// A file with no loader yet, such as a newly created jar, takes the Loaded branch.
		boolean reloaded = old != null;
		if (reloaded && old.monitor != null) old.monitor.close();
		try
		{
			// The new loader is in the map before the event is posted, so listeners that look
			// classes up in response already reach it.
			perFileLoaders.put(file, new URLPluginReloader(file, this));
			log.info((reloaded?"Reloaded":"Loaded")+" classloader for: "+file.getAbsolutePath());
			try{ Thread.sleep(500); }catch (InterruptedException e){}
			MessageBus.notify(this,new PluginReloadedEvent(this,file));
		}
		catch (MalformedURLException e)
		{
			// The old loader was already removed, so on a bad URL the file drops out of lookups
			// until a later event reloads it.
			log.warn("Error reloading classloader for: "+file.getAbsolutePath()+".  Dropping.",e);
		}
	}
	
}
