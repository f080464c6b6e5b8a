/*
 * Runs a line-based request/reply exchange with a server over a plain TCP socket. doConnect opens
 * the socket to the URL's host and port, wraps its streams in the reader and writer fields, and
 * pauses before returning. All later calls depend on those fields being set first. writeCommand
 * sends one line and reads exactly one reply line, strips any leading prompts, and parses the rest
 * into a CommandResult. writeCommandAssert turns a closed stream or an error result into a thrown
 * CommandException and otherwise returns the message. The shared lastLine and the synchronized
 * command methods keep one request paired with its reply.
 */
package ca.pelvirex.util.net.telnet;

import ca.pelvirex.util.net.CommandException;
import ca.pelvirex.util.net.CommandResult;
import ca.pelvirex.util.net.SocketClient;
import ca.pelvirex.util.net.SocketClientImpl;
import ca.pelvirex.util.net.SocketClientListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Category;

public class TelnetLikeSocketClient extends SocketClientImpl {
	// Static //
	private static Category log = Category.getInstance(SocketClient.class
			.getName());
	private static int instanceNum = 0;

	// Instance //
	// No initialisers: doConnect sets these from the superclass constructor.
	private BufferedReader in;
	private PrintWriter out;

	public TelnetLikeSocketClient(URL serverAddress,
			SocketClientListener listener) throws UnknownHostException,
			IOException {
		super(serverAddress, listener);
	}

	public TelnetLikeSocketClient(URL serverAddress)
			throws UnknownHostException, IOException {
		super(serverAddress);
	}

	protected Socket doConnect() throws UnknownHostException, IOException {
		// A missing address fails with an unchecked exception before any socket is opened.
		if (serverAddress == null) {
			throw new RuntimeException("ServerAddress is null");
		}
		if (log.isDebugEnabled()) {
			log.debug("Connecting to : " + serverAddress.getHost() + ":"
					+ serverAddress.getPort());
		}
		// connect() stores the returned socket in the socket field.
		Socket socket = new Socket(serverAddress.getHost(), serverAddress
				.getPort());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// The PrintWriter is created without autoflush, so writeLine must flush after each line.
		out = new PrintWriter(socket.getOutputStream());

		try {
			// Waits one second after connecting before the socket is handed back. An interrupt
			// during the wait is ignored, and the socket is still returned.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		return socket;
	}

	/**
	 * Holds the latest reply read by writeCommand. This state is shared between calls, so only the
	 * synchronized command methods touch it.
	 */
	private String lastLine = null;

	/**
	 * Prompt text stripped from the front of reply lines; setPrompt replaces it.
	 */
	private String prompt = "> ";
	private char read;
	private String currLine = "";
	private static final int CMD_TIMEOUT = 10000;

	protected void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Blocks until a full line arrives and returns null at end of stream. It needs doConnect to
	 * have set the reader.
	 */
	public String readLine() throws IOException {
		return in.readLine();
	}

	public void disconnect() {
		try {
			// The socket is null if no connection was made, so only the superclass stop runs in
			// that case.
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ioe) {
			log.error("IOException closing socket... eating...", ioe);
		}
		stop();
	}

	protected synchronized boolean runBody() {
		return false;
	}

	protected void onReadLine(String line) {
	}

	protected void onError() {
		log.error("Caught error");
	}

	public boolean connected() {
		// Socket.isConnected reports whether the socket was ever connected, so this stays true
		// after disconnect closes it.
		return socket == null ? false : socket.isConnected();
	}

	protected void writeLine(String line) {
		// PrintWriter never throws on write failures, so this check is the only error a caller
		// sees for a closed socket.
		if (socket.isClosed()) {
			throw new RuntimeException(
					"Socket is closed... could not write command");
		}
		log.debug("Writing: " + line);
		out.println(line);
		out.flush();
	}

	protected synchronized CommandResult writeCommand(String command,
			Thread thread) {
		// Delegates with the default timeout of 10000.
		return writeCommand(command, CMD_TIMEOUT, thread);
	}

	/**
	 * The timeout and thread are not used here; the result is the reply line, without the prompt,
	 * or null once the server closed the stream.
	 */
	protected synchronized CommandResult writeCommand(String command,
			int timeout, Thread thread) {
		log.debug("Writing command: " + command);
		writeLine(command);
		try {
			lastLine = readLine();
		} catch (IOException e) {
			lastLine = null;
		}
		// Strips repeated prompts, for example "> > OK" becomes "> OK" and then "OK".
		while (lastLine != null && lastLine.startsWith(prompt)) {
			lastLine = lastLine.substring(prompt.length());
		}
		// null means the stream ended or the read failed, and writeCommandAssert relies on that
		// meaning.
		return lastLine == null ? null : CommandResult.fromString(lastLine);
	}

	protected String writeCommandAssert(String command, Thread thread)
			throws CommandException {
		return writeCommandAssert(command, CMD_TIMEOUT, thread);
	}

	protected String writeCommandAssert(String command, int timeout,
			Thread thread) throws CommandException {
		// A null result from writeCommand means the server closed the stream.
		CommandResult cmdResult = writeCommand(command, timeout, thread);
		if (cmdResult == null) {
			throw new CommandException("Connection closed by the server");
		} else if (cmdResult.getError() != null) {
			// The error carried in the result is thrown as-is, so callers see the server-reported
			// failure type.
			throw cmdResult.getError();
		} else {
			return cmdResult.getMessage();
		}
	}

	public void onSocketDisconnect(SocketClient client) {
	}
}
