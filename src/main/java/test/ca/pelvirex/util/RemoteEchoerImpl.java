/*
 * UnicastRemoteObject exports the object on construction, and echo prints each received string to
 * this process's standard output.
 */
package test.ca.pelvirex.util;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RemoteEchoerImpl extends UnicastRemoteObject implements RemoteEchoer {

	public RemoteEchoerImpl() throws RemoteException {
		super();
	}

	public void echo(String toEcho) throws RemoteException {
		System.out.println(toEcho);
	}

}
