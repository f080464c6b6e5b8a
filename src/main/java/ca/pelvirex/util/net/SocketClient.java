/*
 * Contract for a client that opens and closes its own server connection.
 */
package ca.pelvirex.util.net;

import java.io.IOException;
import java.net.UnknownHostException;

public interface SocketClient 
{
	public void connect() throws UnknownHostException, IOException;
	
	public void disconnect() throws IOException;
	
}
