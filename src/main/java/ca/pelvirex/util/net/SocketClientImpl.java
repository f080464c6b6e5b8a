/*
 * Base for socket clients whose subclass supplies how to open and close the connection. The
 * constructor connects and then starts the runner. Subclasses report a lost connection through
 * notifyDisconnect.
 */
package ca.pelvirex.util.net;

import ca.pelvirex.java.run.RestartableRunner;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Category;

/** Connects to a server on construction and runs as a restartable runner.
 *  
 *
 */
public abstract class SocketClientImpl extends RestartableRunner implements SocketClient
{
	private static Category log = Category.getInstance(SocketClientImpl.class.getName());
	/**
	 * Shared counter giving each instance a runner name such as SocketClient0, SocketClient1.
	 */
	private static int instanceNum = 0;
	protected Socket socket = null;
	protected URL serverAddress = null;

	private SocketClientListener listener = null;
		
	public SocketClientImpl(URL serverAddress, SocketClientListener to) 
		throws UnknownHostException, IOException
	{
		this(serverAddress);
		setListener(to);
	}
	
	public SocketClientImpl(URL serverAddress) 
		throws UnknownHostException, IOException
	{
		super("SocketClient"+instanceNum++);
		this.serverAddress = serverAddress;
		log.debug("ServerAddress: "+serverAddress);
		
		// doConnect runs inside this constructor, before any subclass field initializers or
		// constructor body, so it can use only serverAddress and inherited state.
		connect();

		start();
	}
	
	private void setListener(SocketClientListener listener) {
		this.listener = listener;
	}

	public final void connect() 
		throws UnknownHostException, IOException 
	{
		this.socket = doConnect();
	}
	
	
	protected abstract Socket doConnect() 
		throws UnknownHostException, IOException ;
	
	
	public abstract void disconnect() throws IOException;
	
	protected void notifyDisconnect()
	{
		if (listener != null) listener.onSocketDisconnect(this);
	}
}
