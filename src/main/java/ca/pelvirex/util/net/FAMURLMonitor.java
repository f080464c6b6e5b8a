/*
 * Watches local files and directories through a FAM connection and reports changes as URLs via
 * notifyChange. monitor registers a file URL, recursing into directories, and records each FAM
 * request ID against its File. A daemon thread started by the constructor reads events forever and
 * maps each one back through those IDs. Only Changed and Moved events are reported; the rest go to
 * the debug log.
 */
package ca.pelvirex.util.net;

import com.arosii.io.fam.FAM;
import com.arosii.io.fam.FAMConnection;
import com.arosii.io.fam.FAMEvent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

public class FAMURLMonitor extends URLMonitorImpl
{
	private static Category log = Category.getInstance(FAMURLMonitor.class.getName());

	/**
	 * Request ID to the File registered under it; written by monitor callers, read by the event
	 * thread.
	 */
	private Map monitors = new TreeMap();
	private FAMConnection conn;

	/**
	 * Names looked up by event code, used only in the debug log for unreported events.
	 */
	private String[] EVENT_NAMES =
		{
			"",
			"Changed",
			"Deleted",
			"StartExecuting",
			"StopExecuting",
			"Created",
			"Moved",
			"Acknowledge",
			"Exists",
			"EndExists"};

	public FAMURLMonitor(URLMonitorListener listener)
	{
		super(listener);
		conn = FAM.open("ClassMonitor");
		// The reader thread loops forever, so it is a daemon that lets the program exit.
		Thread t = new Thread(new MonitorThread());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Entries that do not exist are skipped; a directory's contents present at call time are
	 * registered too, each under its own request.
	 */
	private void monitorFile(File file)
	{
		if (file.exists())
		{
			if (file.isDirectory())
			{
				log.debug("Monitoring directory: " + file.getAbsolutePath());
				Integer reqID = new Integer(conn.monitorDirectory(file.getAbsolutePath()).requestID());
				monitors.put(reqID, file);
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					monitorFile(files[i]);
				}
			}
			else
			{
				Integer reqID = new Integer(conn.monitorFile(file.getAbsolutePath()).requestID());
				monitors.put(reqID, file);
			}
		}
	}

	private void reportEvent(FAMEvent event)
	{
		if (event.getCode() == FAM.Changed || event.getCode() == FAM.Moved)
		{
			log.debug("Caught Change or Move FAMEvent: " + event + ".  Handling.");
			try
			{
				log.debug("User data is " + ((event.getUserdata() == null) ? "null" : event.getUserdata() + " (" + event.getUserdata().getClass() + ")"));
				File parent = (File)monitors.get(new Integer(event.requestID()));
				if (parent == null)
					log.warn("Got unknown monitor id in event: " + event.requestID());
				else
				{
					File file = new File(event.getFilename());
					// Relative names are joined to the registered file, e.g. the name a.jar under
					// the request for /plugins becomes /plugins/a.jar.
					if (!file.isAbsolute())
						file = new File(parent, event.getFilename());
					notifyChange(file.toURL());
				}
			}
			catch (MalformedURLException e)
			{
				log.warn("Error creating a url from famevent.filename: " + event);
			}
		}
		else
		{
			log.debug("Unhandled FAMEvent:" + event + " (" + EVENT_NAMES[event.getCode()] + ")");
		}
	}

	public void monitor(URL url) throws InapropriateURLException
	{
		// URLs with other protocols are ignored without throwing.
		if ("FILE".equals(url.getProtocol().toUpperCase()))
		{
			File file = new File(url.getFile());
			monitorFile(file);
		}
	}

	class MonitorThread implements Runnable
	{
		public void run()
		{
			while (true)
			{
				reportEvent(conn.nextEvent());
			}
		}
	}
}
