/*
 * A URL class loader over a single jar, file or directory that also watches it through
 * FileMonitor. Each change the monitor reports becomes a ClassReloadRequiredEvent sent to the
 * change listener, which in PluginLoader replaces this loader. The monitor field stays
 * package-visible so that the replacer can close the watch.
 */
package ca.pelvirex.util.loader;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

class URLPluginReloader extends URLClassLoader implements Listener
{
	public static class ClassReloadRequiredEvent extends Event
	{
		public URLPluginReloader pluginReloader;
		public File file;
		public ClassReloadRequiredEvent(URLPluginReloader pluginReloader)
		{
			this.pluginReloader = pluginReloader;
			this.file = pluginReloader.file;
		}
	}
	private static final Logger log = Logger.getLogger(URLPluginReloader.class);
	/**
	 * Set once in the constructor; the event copies it so the listener knows which map entry to
	 * replace.
	 */
	File file;
	private Listener changeListener;
	FileMonitor monitor;

	public URLPluginReloader(File curr,Listener changeListener) throws MalformedURLException 
	{
		super(new URL[]{curr.toURL()});
		this.file = curr;
		if (file.isDirectory())
			watchDirectory();
		else watchFile();
		this.changeListener = changeListener;
	}
	private void watchDirectory()
	{
		monitor = FileMonitor.createFor(this,this.file,true);
	}
	private void watchFile()
	{
		monitor = FileMonitor.createFor(this,this.file);
	}
	public boolean onEvent(Object notifier, Event event) 
	{
		log.info("Signalling change due to: "+event);
		changeListener.onEvent(this,new ClassReloadRequiredEvent(this));
		return true;
	}
	
	
}
