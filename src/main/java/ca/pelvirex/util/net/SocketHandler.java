/*
 * Contract for objects that serve one accepted socket for a SocketServer.
 */
package ca.pelvirex.util.net;

import java.net.Socket;

public interface SocketHandler
{
  public void handle(SocketServer source, Socket socket);
  public void die() ;
  public Socket getSocket();
}
