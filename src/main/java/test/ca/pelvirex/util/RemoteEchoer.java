/*
 * A remote interface whose single call sends a string to the exporting object.
 */
package test.ca.pelvirex.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteEchoer extends Remote {

	void echo(String toEcho) throws RemoteException;

}
