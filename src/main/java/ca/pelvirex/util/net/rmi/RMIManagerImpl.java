package ca.pelvirex.util.net.rmi;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An RMIManager is like a a convenience RMI Registry.
 * This provides similar functionality as Naming/RMI.bind(),
 * but returns some extra info.
 * 
 * The takeRemote API provides a way of reducing naming collisions by requiring 
 * an object to be returned as soon as it is no longer needed.
 *  
 *
 */
public class RMIManagerImpl implements RMIManager{

	private static final Logger log = Logger.getLogger(RMIManagerImpl.class);
	
	/**
	 * The registry is fixed at construction from RMI's default host and port. Later changes to
	 * those defaults do not affect this manager.
	 */
	private Registry registry = null;
	
	//maintains a collection of those bindings that are currently in use...
	private Map takenByName = new HashMap();
	
	public RMIManagerImpl() throws RemoteException{
		registry = RMI.getRegistry();
	}
	
	/**
	 * Registry.bind fails on a name that is already in use, so the loop counts up until one is
	 * free. The counter restarts at 0 on each call, so a freed low number is reused.
	 */
	private String doBind(Remote obj) throws MalformedURLException, RemoteException{
		String name = getRemoteClassFrom(obj.getClass()).getName();
		int count = 0;
		String currName = name + count;
		while(true){
			try{
				registry.bind(currName, obj);
			}catch(AlreadyBoundException e){
				currName = name + ++count; 
				continue;
			}
			log.debug("Binding object as: " + currName);
			return currName;
			
		}
	}
	
	
	
	/**
	 * Bind a single object.
	 * 
	 * @param obj - object to bind
	 * @return name that the object was bound as.
	 * @throws MalformedURLException
	 * @throws RemoteException
	 */
	public String bind(Remote obj) throws MalformedURLException, RemoteException{
		String result = doBind(obj);
		// Wakes callers blocked in takeRemoteWithBlock so they look again. doBind runs outside the
		// lock, and the lock is taken only to notify.
		synchronized(this){
			notifyAll();
		}
		return result;
	}
	
	/**
	 * Only directly declared interfaces are checked, and the first Remote one wins. For example,
	 * FooImpl implementing Foo binds as "pkg.Foo0". Without such an interface, the concrete class
	 * name is used.
	 */
	private Class getRemoteClassFrom(Class forClass){
		Class classes[] = forClass.getInterfaces();
		for(int iNum = 0; iNum < classes.length; iNum++){
			if(Remote.class.isAssignableFrom(classes[iNum]))
				return classes[iNum];
		}
		return forClass;
	}
	
	
	/**
	 * Bind a collection of remote objects.
	 * 
	 * @param coll - Collection of Remote
	 * @return Collection of String.  The bind names for all the objects...
	 * @throws MalformedURLException
	 * @throws RemoteException
	 */
	public Collection<String> bind(Collection coll) throws MalformedURLException, RemoteException{
		Collection<String> results = new ArrayList();
		Iterator i = coll.iterator();
		// If a bind throws partway through, the objects bound so far stay bound and no waiter is
		// notified.
		while(i.hasNext()){
			//implicitly ensures no conflict
			 results.add(doBind((Remote)i.next()));
		
		}
		synchronized(this){
			notifyAll();
		}
		return results;
	}
	
	/**
	 * Return the collection of all known bindnames.
	 * @return a Collection of String for each known bind name.
	 * @throws RemoteException
	 */
	public Collection<String> getKnownNames() throws RemoteException{
		Collection<String> results = new ArrayList();
		String names[] = registry.list();
		for(int i = 0; i < names.length; i++){
			results.add(names[i]);
		}
		return results;
	}	
	
	public Collection<Remote> getKnownObjects() throws RemoteException{
		Collection<Remote> results = new ArrayList();
		Iterator i = getKnownNames().iterator();
		while(i.hasNext()){
			try{
				results.add(registry.lookup("" + i.next()));
			}catch(NotBoundException e){
				//unbound since listing, skip
			}
		}
		return results;
	}
	
	public Collection<Remote> getKnownObjects(Class ofClass) throws RemoteException{
		Collection<Remote> results = new ArrayList();
		Iterator i = getKnownNames().iterator();
		while(i.hasNext()){
			String currName = "" + i.next();
			// Plain prefix match: a class "pkg.Foo" also matches "pkg.FooBar0".
			if(currName.startsWith(ofClass.getName())){
				try{
					results.add(getKnownObject(currName));
				}catch(NotBoundException ex){
					//unbound since listing, skip
				}
			}
		}
		return results;
	}
	
	public Remote getKnownObject(String name) throws NotBoundException, RemoteException{
		return registry.lookup(name);
	}
	
	/**
	 * Unbind a collection of bind names.
	 * @param bindNames - Collection of String
	 * @throws RemoteException
	 */
	public void unbind(Collection bindNames) throws RemoteException{
		Iterator i = bindNames.iterator();
		while(i.hasNext()){
			unbind("" + i.next());
		}
	}
	
	/**
	 * Unbind an object
	 * @param bindName - name to unbind
	 * @throws RemoteException
	 */
	public void unbind(String bindName) throws RemoteException{
		try{
			log.debug("Unbinding: " + bindName);
			registry.unbind(bindName);
		}catch(NotBoundException e){
			log.warn("Tried to unbind name that was not bound: " + bindName
					+ ".  Ignoring.");
		}
	}
	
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
	public synchronized Remote takeRemote(Class ofClass) throws RemoteException, NotBoundException{
		// Holds the lock for the whole scan, including remote lookups. Taken names are skipped,
		// and the first free match in the registry's list order is returned.
		Collection names = getKnownNames();
		log.debug("Looking for a: " + ofClass.getName());
		Iterator i = names.iterator();
		while(i.hasNext()){
			String currName = "" + i.next();
			log.debug("Checking: " + currName);
			if(!takenByName.containsKey(currName) && currName.startsWith(ofClass.getName())){
				Remote result = getKnownObject(currName);
				if(result != null){
					takenByName.put(currName,result);
					return result;
				}
			}
		}
		throw new NotBoundException("Could not find object of class: " + ofClass.getName());
	}
	
	/**
	 * Return a taken object to the magager.  If the object was not taken, 
	 * it is simply ignored.
	 * @param taken
	 */
	public synchronized void returnRemote(Remote taken) throws RemoteException{
		// Entries are compared with equals. The method returns straight after remove, so the
		// iterator is not used again.
		Iterator i = takenByName.keySet().iterator();
		while(i.hasNext()){
			Object key = i.next();
			Object value = takenByName.get(key);
			if(value.equals(taken)){
				takenByName.remove(key);
				notifyAll();
				return;
			}
		}
		log.warn("Tried to return an object that was not taken from this manager, ignoring.");
	}
	/**
	 * Take an object, blocking until one of the correct type is bound.
	 * Waits until an object is bound or returned, then tries again.
	 * @param ofClass
	 * @return
	 * @throws RemoteException
	 */
	public synchronized Remote takeRemoteWithBlock(Class ofClass) throws RemoteException{
		// Retries until one is found. wait releases the lock so bind and returnRemote can notify.
		// An interrupt is only logged, so this never returns because of one.
		while(true){
			try{
				return takeRemote(ofClass);
			}catch(NotBoundException e){
				log.debug("No objects class: " + ofClass.getName() + " found.  Waiting for one to be bound.");
				try {
					wait();
				} catch (InterruptedException e1) {
					log.info("Interrupted while waiting.");
				}
			}
		}
	}
	
	/**
	 * Fetch an object that starts with the qualified classname of ofClass
	 * @param ofClass
	 * @return object or null if none known
	 * @throws NotBoundException
	 * @throws RemoteException
	 */
	public Remote getKnownObject(Class ofClass) throws NotBoundException, RemoteException{
		// Ignores takenByName, so it may return an object that is currently taken. It returns null
		// when nothing matches, where takeRemote throws instead.
		Iterator i = getKnownNames().iterator();
		while(i.hasNext()){
			String currName = "" + i.next();
			if(currName.startsWith(ofClass.getName())){
				return getKnownObject(currName);
			}
		}
		return null;
	}
	

	
}
