/*
 * Line-based client over TinyClient that sends commands and collects the reply lines. Each
 * instance registers a shutdown hook that queues "quit". When setDetectDisconnect has been called,
 * beforeIdle queues a "ping" at most once every 30 seconds while connected and returns false on
 * the passes where it does. disconnect sends "quit" first if still connected, then lets the base
 * class close.
 */
package ca.pelvirex.util.io.tiny.telnet;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.util.Util;
import ca.pelvirex.util.io.tiny.TinyClient;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class TelnetClient extends TinyClient {

	public class QuitThread extends Thread {
		public void run() {
			log.info("Shutdown: Quit thread running.");
			addCommand("quit", false);
		}
	}


	private static Logger log = Logger.getLogger(TelnetClient.class);	
	private boolean detectDisconnect;
	private long lastPing=0;
	private static final long PING_INTERVAL = 30000; //ms
	
	public TelnetClient(String host, int port) {
		super(host, port);
		try {
			// A one-second pause before the hook is registered; an interrupt just cuts it short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		Runtime.getRuntime().addShutdownHook(new QuitThread());
	}
	
	public TelnetClient(String host, int port, Listener listener) {
		super(host, port, listener);
		setReadTimeout(20000);
		Runtime.getRuntime().addShutdownHook(new QuitThread());
	}

	public List<String> sendCommand(String cmd, String[] args) throws IOException {
		// Joins the command and its arguments with single spaces, and trims the ends before the
		// line is sent.
		return println((cmd+" "+Util.concat(args, " ")).trim(), true);
	}

	public List<String> sendCommandQuiet(String string) {
		try {
			return println(string, true);
		} catch (IOException e) {
			log.warn("Error communicating with: "+host+":"+port+": "+e.getMessage(), e);
		}
		// Returns null when I/O fails, so callers must check for it.
		return null;
	}

	public boolean disconnect() {
		// The new exception is only logged, to record the stack of whoever called disconnect.
		log.warn("Disconnecting.", new RuntimeException());
		try {
			if(isConnected()) {
				println("quit");	
			}
		} catch (IOException e) {
			log.warn("Error disconnecting, ignored.");
		}
		return super.disconnect();
	}
	
	protected boolean onConnect() throws IOException {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		// After a three-second wait, any pending input is dropped; the connection counts as made
		// only if an input stream exists.
		discard();
		return in!=null;
	}

	public void setDetectDisconnect() {
		detectDisconnect = true;
	}
	
	protected boolean beforeIdle() {
		if (detectDisconnect && isConnected()) {
			// A lastPing of 0 makes the first idle pass ping at once.
			if (lastPing == 0 || System.currentTimeMillis() - lastPing > PING_INTERVAL) {
				commandQueue.add(new Command("ping", true));
				lastPing  = System.currentTimeMillis();
				return false;
			}
		}
		return true;
	}
}
