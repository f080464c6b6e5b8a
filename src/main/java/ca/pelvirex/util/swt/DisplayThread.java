package ca.pelvirex.util.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Thread that owns the SWT event loop. It creates shells for queued Displayables, and the loop
 * ends when the first opened shell is disposed.
 */
public class DisplayThread extends Thread {
	
	/** Created in run(), so the Display belongs to this thread. */
	private Display display;

	private final CountDownLatch displayReady = new CountDownLatch(1);
	
	private Map<Displayable, Boolean> displayables = Collections.synchronizedMap(new HashMap<Displayable, Boolean>());
	
	private static Logger log = Logger.getLogger(DisplayThread.class);
	
	private static DisplayThread thread;
	
	private Shell primaryShell = null;

	/**
	 * Queues the Displayable and wakes the event loop from display.sleep(). The first call also
	 * creates and starts the thread.
	 */
	public static void addDisplayable(Displayable drawable, boolean visible) {
		getInstance()._addDisplayable(drawable, visible);
		getInstance().display.wake();
	}
	
	public static void addDisplayable(Displayable drawable) {
		getInstance()._addDisplayable(drawable, true);
		getInstance().display.wake();
	}
	
	public static synchronized DisplayThread getInstance() {
		// Synchronized, so callers on different threads share the one thread and its Display.
		if(thread == null) {
			thread = new DisplayThread();
		}
		return thread;
	}
	
	private DisplayThread() {
		this("display");
		start();
		// Waits until run() has made the Display, which callers lock on and post to.
		try {
			displayReady.await();
		} catch (InterruptedException e) {
		}
	}
	
	public DisplayThread(String desc) {
		super(desc);
	}
	
	public static Display getDisplay() {
		return getInstance().display;
	}
	
	private void _addDisplayable(Displayable drawable, boolean visible) {
		displayables.put(drawable, new Boolean(visible));
	}

	@Override
	public void run() {
		// Fetched here so the Display belongs to this thread, which is the one that must
		// dispatch its events.
		display = Display.getDefault();
		displayReady.countDown();
		// Polls every 500 ms until a visible Displayable gives the first shell. Hidden entries are
		// dropped and do not end the wait.
		while(primaryShell == null) {
			while(displayables.isEmpty()) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
			}
			addDisplayables();
		}

		while (!primaryShell.isDisposed()) {
			// New Displayables queued after startup are picked up on each loop pass.
			addDisplayables();
			if (display.isDisposed() || display.readAndDispatch())
				continue;
			display.sleep();
		}

		log.debug("Display thread terminated.");
	}
	
	private void addDisplayables() {
		while(!displayables.isEmpty()) {
			// Takes an arbitrary entry, because HashMap gives no order. The entry is removed
			// whether or not it was shown.
			Displayable curr = new ArrayList<Displayable>(displayables.keySet()).get(0);
			// False means the entry is discarded without creating any shell.
			if(displayables.get(curr)) {
				Shell shell = curr.createContents();
				if(primaryShell == null) {
					primaryShell = shell;
				}
				shell.layout();
				shell.pack();				
				shell.open();
				log.debug("Created, populated and opened shell for: " + curr.getClass().getName() + " (" + curr + ")");
			}
			displayables.remove(curr);
		}
	}

	public static void asyncExec(Runnable event) {
		DisplayThread.getDisplay().asyncExec(event);
	}

}
