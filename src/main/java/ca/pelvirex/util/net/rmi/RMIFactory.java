/*
 * Lazily creates one shared RMIManagerImpl on the first call, then returns that same instance
 * afterwards.
 */
package ca.pelvirex.util.net.rmi;

import java.rmi.ConnectException;
import java.rmi.RemoteException;

/**
 * Manager factory.
 */
public class RMIFactory{
	private static RMIManagerImpl mgr = null;
	public static final RMIManager getManager()
	throws ConnectException, RemoteException{
		if(mgr == null){
			mgr = new RMIManagerImpl();
		}
		return mgr;
	}
}
