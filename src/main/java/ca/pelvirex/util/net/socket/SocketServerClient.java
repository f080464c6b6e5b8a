/*
 * Line-based TCP client that keeps a connection to one host and port on a thread started by the
 * constructor. That thread sends the messages that send() queues in toSend, reads whatever lines
 * are available and fires a ReadEvent for each one except "200 pong"; a line no listener marks
 * handled is stored in read and readLock is notified. When the socket fails or the server closes
 * it, a DisconnectEvent is fired and a reconnect is retried every 10 seconds until it succeeds or
 * die() clears running. toSend is the queue shared by callers of send and the worker thread, which
 * waits on it for up to 500 ms when idle.
 */
package ca.pelvirex.util.net.socket;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SocketServerClient extends NotifierImpl implements Runnable {
	
	public static final Logger log = Logger.getLogger(SocketServerClient.class);
	
	private String host;
	private int port;
	
	public static class ConnectEvent extends Event {
		public String host;
		public int port;

		public ConnectEvent(String host, int port) {
			super("Connected to: " + host + ":" + port);
			this.host = host;
			this.port = port;
		}
	}
	
	public static class DisconnectEvent extends Event {
		public int port;
		public String host;

		public DisconnectEvent(String host, int port) {
			super("Disconnected from: " + host + ":" + port);
			this.host = host;
			this.port = port;
		}
	}

	public class ReadEvent extends Event {
		public String read;
		public boolean handled = false;

		public ReadEvent(String line) {
			super("read: " + line);
			this.read = line;
		}
	}

	
	
	private Socket sock;
	private BufferedReader in;
	private PrintWriter out;
	private boolean processing = false;
	private boolean running = false;
	private List<String> toSend = new Vector<String>();
	private String read;
	/**
	 * Notified each time an unhandled line is stored in read.
	 */
	private Object readLock = "";
	
	public SocketServerClient(Listener listener, String host, int port) {
		super(listener);
		this.host = host;
		this.port = port;
		
		new Thread(this).start();
		
	}
	
	protected void finalize() throws Throwable {
		die();
		super.finalize();
	}
	
	/**
	 * Clears running first so that the worker thread does not reconnect once disconnect closes the
	 * streams.
	 */
	public void die() {
		running = false;
		disconnect();
	}
	
	private InputStream inStream;
	public void connect() throws UnknownHostException, IOException {
		log.debug("Connecting to " + host + ":" + port);
		sock = new Socket(host, port);
		inStream = sock.getInputStream();
		in = new BufferedReader(new InputStreamReader(inStream));
		out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
		
		try {
			// Waits a second so that the server's greeting has arrived before the drain below
			// discards it.
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		
		// This is a hack
		// Any bytes already waiting (the greeting) are discarded.
		while(in.ready()) {
			in.read();
		}

		
		{
			log.info("Connected to " + host + ":" + port);
			// Wakes any thread waiting on this client, such as the worker during its 10 second
			// pause between reconnect attempts.
			synchronized(this) {
				this.notifyAll();
			}
		
			notify(new ConnectEvent(host, port));
		}
		//~end hack
	}
	

	/**
	 * Closes the streams and socket but leaves the fields set, so the worker's loop sees the
	 * closed socket and throws; a DisconnectEvent is fired on every call.
	 */
	public void disconnect() {
		try {
			
			if(in != null) {
				in.close();
			}
			if(out != null) {
				out.close();
			}
			if(sock != null) {
				sock.close();
			}
		} catch (IOException e) {
			log.debug("Error disconnecting, ignoring", e);
		}
		log.debug("Disconnected from " + host + ":" + port);
		notify(new DisconnectEvent(host, port));
	}

	public void reconnect() throws UnknownHostException, IOException {
		log.debug("Attempting reconnect.");
		connect();
	}

	
	public void run() {
		running = true;
		try {
			// If this first connect fails, in stays null, so the processing loop is skipped and
			// the worker goes straight to retrying.
			connect();
		} catch (IOException e1) {
			log.warn("Could not connect on startup... will try later");
		}
		while(running) {

		
			// Process while connected...
			try {
				while(in != null) {
					// Any closed or shut-down state counts as a disconnect and leads to the
					// reconnect loop below.
					if(sock.isClosed() || !sock.isConnected() || sock.isOutputShutdown() || sock.isInputShutdown()) {
						throw new IOException("Socket closed.");
					}
					
					while(!toSend.isEmpty()) {
						// Messages leave from the head of the queue, so they are sent in the order
						// send() added them.
						String msg = "" + toSend.remove(0);
						out.println(msg);
						out.flush();
						log.info("Sent: " + msg);
					}
					
					while(in != null && in.ready()) {
						String line = in.readLine();
						if(line != null) {
							log.info("Read: " + line);
							// "200 pong" lines are logged but not passed to listeners or stored.
							if(!line.equals("200 pong")) {
								ReadEvent evt = new ReadEvent(line);
								notify(evt);
								if(!evt.handled) {
									read = line;
									synchronized(readLock) {
										readLock.notifyAll();
									}
								}
							}
						}
					}
					
					// Only when idle, with no input and nothing queued, does it probe for a closed
					// connection and then sleep up to 500 ms or until send() wakes it.
					if(!in.ready() && toSend.isEmpty()) {
						if(serverClosed()) {
							throw new IOException("Socket closed by the server.");
						}
						synchronized(toSend) {
							try {
								toSend.wait(500);
							} catch (InterruptedException e) {}
						}
					}
					
				}
			} catch(IOException e) {
				// An IOException fires a DisconnectEvent without closing anything; any other
				// Throwable fires an ErrorEvent and disconnect(), which fires a DisconnectEvent
				// too.
				notify(new DisconnectEvent(host,port));
			} catch(Throwable e) {
				notify(new ErrorEvent(e));
				disconnect();
			}
			
			log.debug("No longer connected.");
			
			
			// Connect...
			boolean connected = false;
			while(!connected && running) {
				try {
					reconnect();
					connected = true;
				} catch(ConnectException e) {
					// ignore...
				} catch (Throwable e) {
					log.error("Critical error.  Ignoring, but you'll probably want to fix and restart.", e);
				}
				// Refused connections and other failures both retry after up to 10 seconds; die()
				// does not wake this wait, so stopping can take that long.
				if(!connected && running) {
					synchronized(this) {
						try {
							this.wait(10000);
						} catch(InterruptedException e) {
							log.warn("The impossible happened, again.", e);
						}
					}
				}
			}
		}
	}
	
	
	
	/** Peeks one character with a 1 ms timeout; end of stream means the server closed. */
	private boolean serverClosed() throws IOException {
		// A 1 ms timeout makes the peek return almost at once; finally restores a timeout of 0,
		// meaning reads block indefinitely.
		sock.setSoTimeout(1);
		// mark and reset push the peeked character back, so the next readLine still sees it.
		in.mark(1);
		try {
			if(in.read() < 0) {
				return true;
			}
			in.reset();
		} catch (SocketTimeoutException e) {
			// nothing to read yet
		} finally {
			sock.setSoTimeout(0);
		}
		return false;
	}

	public String toString() {
		return this.getClass().getName() + " host:" + host + " port:" + port + 
		(sock != null ? " socket.isClosed(): " + sock.isClosed() : "");
	}

	public int getPort() {
		return port;
	}


	public String getHost() {
		return host;
	}

	/**
	 * Throws, after calling disconnect(), when no socket is connected; otherwise queues the
	 * message and wakes the worker.
	 */
	public void send(String msg) throws IOException {
		if(sock == null || !sock.isConnected()) {
			disconnect();
			throw new IOException("Not connected.");
		}
		toSend.add(msg);
		synchronized(toSend) {
			toSend.notifyAll();
		}
	}

	public boolean isConnected() {
		return (sock != null) && !sock.isClosed() && sock.isConnected();
	}
	
}
