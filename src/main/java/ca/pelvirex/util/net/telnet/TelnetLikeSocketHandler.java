/*
 * Serves one accepted socket as a prompt-driven line session. handleSocketImpl wraps the socket
 * streams, writes an initial line and calls the afterConnect hook. It then loops: it writes the
 * prompt, blocks for a line, and hands the line to the subclass's onReadLine until that returns
 * true or an IOException ends the session. disconnect, callable from another thread, closes the
 * socket to break a blocked read. die sends a goodbye line before the superclass shuts down.
 */
package ca.pelvirex.util.net.telnet;

import ca.pelvirex.util.net.ThreadedSocketHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.log4j.Category;

public abstract class TelnetLikeSocketHandler extends ThreadedSocketHandler {
	// Static //
	private static Category log = Category.getInstance(TelnetLikeSocketHandler.class.getName());
	public static final String DEFAULT_PROMPT = "> ";

	// Instance //
	private BufferedReader in = null;
	private PrintWriter out = null;
	private boolean disconnect = false;
	private String prompt = DEFAULT_PROMPT;

	protected void handleSocketImpl() {
		log.debug("Handling socket");

		try {
			in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			// Not flushed here, so this line reaches the client together with the first prompt's
			// flush.
			out.println("test");
			afterConnect();
			// Set after afterConnect, so a disconnect during afterConnect is still honoured
			// through the closed socket making the first read throw.
			disconnect = false;
			while (!disconnect) {
				write(prompt);
				log.debug("Reading line...");
				// Returns null when the client closes its end, and that null is passed to
				// onReadLine for the subclass to decide whether to stop.
				String currLine = in.readLine();
				if (log.isDebugEnabled()) {
					log.debug("Read line: " + currLine);
				}
				disconnect = onReadLine(currLine);
			}
		} catch (IOException ioe) {
			// Any read or stream failure ends the session, including the one caused by disconnect
			// closing the socket.
			log.info("Caught io exception", ioe);
		}
	}

	protected void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	protected void afterConnect() {
	}

	/**
	 * Closing the socket unblocks a pending readLine with an IOException, ending the loop; closing
	 * the reader would wait for that readLine.
	 */
	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ioe) {
		}
		disconnect = true;
	}

	/**
	 * Handles a line read from the socket.
	 * 
	 * @param line
	 * @return true to disconnect
	 */
	protected abstract boolean onReadLine(String line);

	protected void write(String line) {
		out.print(line);
		out.flush();
	}

	protected void writeLine(String line) {
		log.debug("Writing: " + line);
		// out stays null until handleSocketImpl opens the streams, so early writes are only
		// logged.
		if (out != null) {
			out.println(line);
			out.flush();
		} else {
			log.debug("Could not write, Socket was closed");
		}
	}

	public void die() {
		// Sent before super.die so the client gets the message while the socket is still open.
		writeLine("Closing socket due to server death.  Goodbye.");
		super.die();
	}
}
