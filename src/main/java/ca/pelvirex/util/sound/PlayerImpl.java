/*
 * Base for players that supplies threading and events, leaving the audio work to doRun. start runs
 * run on a new thread; run requires a source URL, sets running, sends StartedPlayingEvent, calls
 * doRun, turns any exception into a stored error and an ErrorEvent, and in every case sends
 * FinishedPlayingEvent and clears running. stop and interrupt only clear running, so doRun must
 * poll it to end early.
 */
package ca.pelvirex.util.sound;

import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;

import java.net.URL;

import org.apache.log4j.Logger;

public abstract class PlayerImpl extends NotifierImpl implements Player,
		Runnable {
	public class StartedPlayingEvent extends Event {
		public URL url;

		public StartedPlayingEvent(URL url) {
			super("Started playing from: " + url);
			this.url = url;
		}
	}

	public class FinishedPlayingEvent extends Event {
		public URL url;

		public FinishedPlayingEvent(URL url) {
			super("Finished playing from: " + url);
			this.url = url;
		}
	}

	protected URL url;
	private Exception error;
	private static final Logger log = Logger.getLogger(PlayerImpl.class);
	protected boolean running;
	private Thread thread;

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.pelvirex.util.sound.Player#setSource(java.net.URL)
	 */
	public void setSource(URL url) {
		this.url = url;
	}

	public abstract void doRun() throws Exception;

	/**
	 * Being final, subclasses supply only doRun and cannot skip the event sequence.
	 */
	public final void run() {
		// Thrown on the playback thread before any event is sent, so listeners get neither start
		// nor finish events.
		if (url == null) {
			throw new RuntimeException("Call setSource(url) before starting.");
		}
		running = true;
		notify(new StartedPlayingEvent(url));
		try {
			doRun();
		} catch (Exception e) {
			log.error("Error playing: " + url, e);
			this.error = e;
			notify(new ErrorEvent(e));
		} finally {
			notify(new FinishedPlayingEvent(url));
			running = false;
		}
	}

	public void startAndWait() {
		start();
		if (thread != null) {
			// Whether over or not, return
			try {
				// An interrupt of the waiting caller is swallowed and it returns while playback
				// may continue.
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void start() {
		// Each call creates a new thread and replaces the stored one, which startAndWait joins.
		this.thread = new Thread(this, "Playing: " + url);
		thread.start();
	}

	public void interrupt() {
		log.info("Interrupted.");
		stop();
	}

	public void stop() {
		running = false;
	}

	public boolean isPlaying() {
		return running;
	}
}
