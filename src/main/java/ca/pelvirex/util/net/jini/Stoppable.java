package ca.pelvirex.util.net.jini;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote face of a running JiniService, through which a registered copy's stop() reaches it. */
public interface Stoppable extends Remote {
  /**
   * Every call may cross the network, so callers must handle RemoteException.
   */
  void stop() throws CriticalJiniException, RemoteException;
}
