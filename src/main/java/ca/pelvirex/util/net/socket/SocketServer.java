/*
 * Accepts TCP connections on a port on its own thread, which the constructor starts. Each
 * connection fires a ConnectEvent whose accept flag listeners may clear to refuse it. An accepted
 * socket gets a SocketServerClientHandler, which is added to handlers, has this server as its
 * listener, is announced with an AcceptEvent and is then started. After stop(), the loop ends,
 * every handler is told to stop, the thread waits up to a second for their DisconnectEvents to
 * empty the list, and a ShutdownEvent is fired.
 */
package ca.pelvirex.util.net.socket;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SocketServer extends NotifierImpl implements Runnable, Listener {

	public class AcceptEvent extends Event {
		public SocketServerClientHandler handler;
	
		public AcceptEvent(SocketServerClientHandler handler) {
			this.handler = handler;
		}
		
	}
	
	
	public class ConnectEvent extends Event {
		public Socket client;
		public boolean accept = true;

		public ConnectEvent(Socket client) {
			super("Connect from: " + client.getInetAddress().getHostName());
			this.client = client;
		}
	}


	public class ShutdownEvent extends Event {}


	private static final Logger log = Logger.getLogger(SocketServer.class);
	
	private ServerSocket sock;
	private boolean running = false;
	private List<SocketServerClientHandler> handlers = new Vector<SocketServerClientHandler>();
	private Thread thread;
	
	public SocketServer(int port, Listener listener) throws IOException {
		super(listener);
		sock = new ServerSocket(port);
		// accept then throws SocketTimeoutException every second, which run ignores, so the
		// running flag is rechecked at least once a second.
		sock.setSoTimeout(1000);
		
		// Set before the thread starts, so that an early stop() is not undone.
		running = true;
		thread = new Thread(this);
		thread.start(); 
	}

	public void run() {
		log.info("Waiting for connect on port: " + sock.getLocalPort());

		while(running) {
			SocketServerClientHandler handler;
			try {
				Socket client = sock.accept();
				if(client != null) {
					ConnectEvent evt = new ConnectEvent(client);
					notify(evt);
					
					if(evt.accept) {
						handler = new SocketServerClientHandler(client);
	
						handlers.add(handler);
						handler.addListener(this);
						notify(new AcceptEvent(handler));
						handler.start();
					}
				}
			} catch (SocketTimeoutException e) {
				//ignore
			} catch (Throwable e) {
				// After stop() closes the socket, accept throws; the running check keeps that
				// expected failure out of the error log.
				if(running) log.error("Error accepting socket.  Dropping.", e);
			}
		}
		

		// Iterates over a copy because handlers remove themselves from the list through onEvent
		// while they shut down.
		Iterator<SocketServerClientHandler> i = new ArrayList<SocketServerClientHandler>(handlers).iterator();
		while(i.hasNext()) {
			i.next().stop();
		}


		synchronized(handlers) {
			try {
				// Handler stop() only clears a flag, and their reads time out within a second;
				// this wait returns early when the last DisconnectEvent empties the list,
				// otherwise after 1000 ms.
				handlers.wait(1000);
			} catch (InterruptedException e) {}
		}
		
		notify(new ShutdownEvent());
		
	}
	

	/**
	 * Always returns true.
	 */
	public boolean onEvent(Object notifier, Event event) {
		if(event instanceof SocketServerClientHandler.DisconnectEvent) {
			handlers.remove(notifier);
			if(handlers.isEmpty()) {
				synchronized(handlers) {
					handlers.notifyAll();
				}
			}
		} else if(event instanceof ErrorEvent) {
			log.warn("Caught error from: " + notifier, ((ErrorEvent)event).error);
		}
		return true;
	}


	public void stop() {
		running = false;
		// Closing the listening socket refuses new clients and frees the port at once.
		try {
			sock.close();
		} catch (IOException e) {
			log.warn("Error closing server socket: " + e.getMessage());
		}
	}

	/**
	 * Returns once run has finished, which is after the ShutdownEvent has been fired.
	 */
	public void join() throws InterruptedException {
		thread.join();		
	}

	
}
