/*
 * Remote interface for a service that reports its bound names and can be terminated.
 */
package ca.pelvirex.util.net.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

public interface Service extends Remote{

	public Collection getBoundNames() throws RemoteException;
	public void terminate() throws RemoteException; 
}
