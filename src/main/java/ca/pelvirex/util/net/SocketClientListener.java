/*
 * Callback told, via notifyDisconnect, which client lost its connection.
 */
package ca.pelvirex.util.net;

public interface SocketClientListener
{
	void onSocketDisconnect(SocketClient sender);
}
