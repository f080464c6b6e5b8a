package ca.pelvirex.util.net.rmi;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Extends Remote, so every method declares RemoteException and can be called through a stub.
 */
public interface RMIManager extends Remote{
	/**
	 * Returns the name chosen for the object, which is a type name followed by a number.
	 */
	public abstract String bind(Remote obj) throws MalformedURLException,
			RemoteException;

	public abstract Collection<String> bind(Collection coll) throws MalformedURLException,
			RemoteException;

	public abstract Collection<String> getKnownNames() throws RemoteException;

	public abstract Collection<Remote> getKnownObjects() throws RemoteException;
	
	public abstract Collection<Remote> getKnownObjects(Class ofClass) throws RemoteException;
	
	/**
	 * Looks up an exact name, whereas getKnownObject(Class) matches a name prefix.
	 */
	public abstract Remote getKnownObject(String name) throws NotBoundException, RemoteException;

	public abstract void unbind(Collection bindNames) throws RemoteException;

	public abstract void unbind(String bindName) throws RemoteException;

	/**
	 * Take an object that has been bound to the MR.  The object must
	 * be returned to be available again.
	 * 
	 * Will find a object with a bind name that starts with the qualified name of the class.
	 * 
	 * @param ofClass
	 * @return
	 * @throws RemoteException
	 * @throws NotBoundException
	 */
	public abstract Remote takeRemote(Class ofClass) throws RemoteException,
			NotBoundException;

	/**
	 * Return a taken object to the magager.  If the object was not taken, 
	 * it is simply ignored.
	 * @param taken
	 */
	public abstract void returnRemote(Remote taken) throws RemoteException;

	/**
	 * Take an object, blocking until one of the correct type is bound.
	 * Waits until an object is bound or returned, then tries again.
	 * @param ofClass
	 * @return
	 * @throws RemoteException
	 */
	public abstract Remote takeRemoteWithBlock(Class ofClass) throws RemoteException;

	/**
	 * Fetch an object that starts with the qualified classname of ofClass
	 * @param ofClass
	 * @return object or null if none known
	 * @throws NotBoundException
	 * @throws RemoteException
	 */
	public abstract Remote getKnownObject(Class ofClass) throws NotBoundException,
			RemoteException;

}
