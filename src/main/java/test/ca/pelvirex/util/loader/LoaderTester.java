/*
 * Manual test harness for PluginLoader that empties var/test/ext, subscribes itself to the
 * MessageBus, creates a loader on that directory, then blocks forever so events keep arriving.
 * onEvent logs every event, and when a reload event names test.jar it loads LoaderSpewer through
 * the loader and calls its spew method by reflection.
 */
package test.ca.pelvirex.util.loader;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.loader.PluginLoader;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * TODO: Handle Disappearance of LoaderSpewer upon deletion of the
 * jar.
 */
public class LoaderTester implements Listener {
	private static final Logger log = LogManager.declareLogger ();
	
	private PluginLoader loader;
	
	public static void main (String[] args) {
		new LoaderTester ().run ();
	}
	
	private void run () {
		try {
			File base = new File ("var/test/ext/");
			// Create the directory first so listFiles has a directory to list.
			if (!base.exists ()) base.mkdirs ();
			File[] files = base.listFiles ();
			for (int i=0; i<files.length; i++) {
				File curr = files[i];
				// Only direct entries are removed; File.delete returns false rather than throwing
				// for a non-empty subdirectory.
				curr.delete ();
			}
			
			MessageBus.subscribe (this);
			loader = new PluginLoader (base);
			
			System.out.println ("Loader created, waiting for events...\n" +
					"Drop a jar in: "+base.getAbsolutePath ());
			// keep the process alive so plugin events keep arriving
			synchronized (this) {
				while (true) {
					// The loop never exits, so the process ends only through the exception path
					// below.
					this.wait (5000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
			System.exit (-1);
		}
	}
	
	/* (non-Javadoc)
	 * @see ca.pelvirex.java.notify.Listener#onEvent(java.lang.Object, ca.pelvirex.java.notify.event.Event)
	 */
	@Override
	public boolean onEvent (Object notifier, Event event) {
		log.info ("Event: "+event+" from: "+notifier);
		if (event instanceof PluginLoader.PluginReloadedEvent) {
			PluginLoader.PluginReloadedEvent evt =
				(PluginLoader.PluginReloadedEvent) event;
			// Other reloads are only logged.
			if (evt.file.getName ().equals ("test.jar")) {
				log.info ("Detected test.jar, loading LoaderSpewer");
				try {
					Class<?> spewer = loader.loadClass ("LoaderSpewer");
					Method spew = spewer.getDeclaredMethod ("spew");
					spew.invoke (spewer);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				} catch (Exception e) {
					log.error("Error invoking spew()", e);
				}
			}
		}
		// True is returned for every event, handled or not.
		return true;
	}

}
