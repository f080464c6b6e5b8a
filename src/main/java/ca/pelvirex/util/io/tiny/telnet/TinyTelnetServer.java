/*
 * Socket server for telnet sessions that reports each connection to its listeners. takeHandler
 * takes a handler from the base server and sends a ConnectEvent carrying the handler, the remote
 * host and the socket. DisconnectEvent is the matching event, which TelnetHandler sends when its
 * session ends.
 */
package ca.pelvirex.util.io.tiny.telnet;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.io.tiny.TinyClientHandler;
import ca.pelvirex.util.io.tiny.TinySocketServer;

import java.io.IOException;
import java.net.Socket;

public class TinyTelnetServer extends TinySocketServer {

	public static class ConnectEvent extends Event {
		public String remoteHost;
		public Socket remoteSock;
		public TelnetHandler handler;
		
		public ConnectEvent(TelnetHandler handler, String host, Socket sock) {
			this.remoteHost = host;
			this.remoteSock = sock;
			this.handler = handler;
		}
	}

	public static class DisconnectEvent extends Event {
		public String remoteHost;
		public Socket remoteSock;
		public TelnetHandler handler;

		public DisconnectEvent(TelnetHandler handler, String host, Socket sock) {
			this.remoteHost = host;
			this.remoteSock = sock;
			this.handler = handler;
		}
	}

	public TinyTelnetServer(int port, Class defaultHandlerClass) throws IOException {
		super(port, defaultHandlerClass);
	}
	
	public TinyTelnetServer(int port, Class defaultHandlerClass, Class[] params, Object[] values) throws IOException {
		super(port, defaultHandlerClass, params, values);
	}
	
	/** Serves the built-in commands with a plain TelnetHandler. */
	public TinyTelnetServer(int port) throws IOException {
		this(port, TelnetHandler.class, new Class[] { String.class }, new Object[] { "TinyTelnetServer" });
	}
	
	protected TinyClientHandler takeHandler(Socket clientSock) throws Exception {
		TinyClientHandler handler = super.takeHandler(clientSock);
		// The cast requires every handler this server hands out to be a TelnetHandler or a
		// subclass; any other class throws ClassCastException here.
		notify(new ConnectEvent((TelnetHandler)handler, handler.getContext().getRemoteHost(),handler.getContext().sock));
		return handler;
	}
}
