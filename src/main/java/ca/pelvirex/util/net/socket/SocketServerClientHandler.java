/*
 * Serves one accepted client socket on its own thread. run reads lines with a 1 second timeout and
 * fires a ReadEvent with each trimmed line; a listener that sets disconnect ends the session. End
 * of stream, a socket error, stop() or an unexpected error ends the loop, after which a
 * DisconnectEvent is fired, which SocketServer uses to drop this handler, and the socket is
 * closed. println writes a line to the client and flushes it.
 */
package ca.pelvirex.util.net.socket;

import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class SocketServerClientHandler extends NotifierImpl implements Runnable {

	private static final Logger log = Logger.getLogger(SocketServerClientHandler.class);
	
	public class DisconnectEvent extends Event {
		public DisconnectEvent() {
			super("Disconnect from: " + host);
		}
	}
	
	public class ReadEvent extends Event {
		public boolean disconnect = false;
		public String read;

		public ReadEvent(String read) {
			super("Read: " + read);
			this.read = read;
		}
	}
	
	/**
	 * Counter appended to thread names.
	 */
	private static int id = 0;
	
	public BufferedReader in;
	public PrintWriter out;
	public Socket sock;
	public String host;
	private boolean running = false;
	
	public SocketServerClientHandler(Socket sock) throws IOException {
		this.sock = sock;
		// readLine then throws SocketTimeoutException every second, which run ignores, so stop()
		// takes effect within about a second.
		sock.setSoTimeout(1000);
		
		this.in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		this.out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));

		this.host = sock.getInetAddress().getHostName();
	}

	public void run() {
		log.info("Accepted socket from: " + host);

		running = true;
		
		while(running) {
			try {
				String readStr = readLine();
				if(readStr == null) {
					log.debug("Client Disconnect!");
					break;
				} else {
					ReadEvent evt = new ReadEvent(readStr.trim());
					notify(evt);
					if(evt.disconnect) {
						break;
					}
				}
			} catch (SocketTimeoutException t) {
				
			}catch (Throwable t) {
				log.error("Unexpected error, dropping client", t);
				notify(new ErrorEvent(t));
				running = false;
			}
		}
		
		notify(new DisconnectEvent());
		
		try { 
			if(!sock.isClosed()) sock.close();
		} catch (IOException ignore) {}
	}

	public String readLine() throws IOException {
		try {
			String readStr = in.readLine();
			if(readStr != null) log.info("[" + host + "]  rcv: " + readStr);
			return readStr;
		} catch (SocketException e) {
			log.info("Connection reset, returning null.");
			
			try { 
				in.close();
			} catch(IOException ee) {}
			
			in = null;
			
			return null;
		}
	}

	public void start() {
		// The thread is named after the client host followed by the current counter value.
		new Thread(this, host + id++).start();
	}

	public void stop() {
		running = false;
	}

	public void println(String msg) {
		log.info("[" + host + "] send: " + msg);
		out.println(msg);
		out.flush();
	}

	/**
	 * Only clears running; the socket is closed when run's loop exits.
	 */
	public void disconnect() {
		stop();
	}
	
	
}
