package ca.pelvirex.util.net.jini;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * An interface describing an object that wishes to go into a lookup service.
 * This object is responsible for providing a set of objects describing the
 * object we're adding as an rmi callback.
 *
 */
public interface JiniRegisterable extends Serializable, Remote {

  /** Returns the set of entrys which describe this object. */
  Collection getEntries()
      throws CriticalJiniException, RemoteException;
}
