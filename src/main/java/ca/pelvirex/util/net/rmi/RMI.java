/*
 * Static helpers around the RMI registry: bind, unbind and lookup by name. Shorter variants fill
 * in host and port from defaults read from configuration at class load. bind and lookup install an
 * RMISecurityManager first when none is set. The Quiet variants log failures instead of throwing.
 * The collection bind finds free names by probing lookup with class name plus a counter.
 */
package ca.pelvirex.util.net.rmi;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * General RMI utility methods.  The default rmiServer is taken from
 * the configuration entry CFG_HOST (localhost by default).
 * 
 * The default port is taken from CFG_PORT (1099 by default).
 *
 */
public class RMI{
	private static Logger log = Logger.getLogger(org.apache.log4j.Logger.class);

	private static final StringConfigurationEntry CFG_HOST = 
		new StringConfigurationEntry("host","localhost", "Host to bind on");
	private static final IntegerConfigurationEntry CFG_PORT = 
		new IntegerConfigurationEntry("port",1099, "Port to bind on");

	/**
	 * Public and not final, so callers may change these; the short variants read them on each
	 * call.
	 */
	public static String defaultRMIServer = CFG_HOST.getStringValue();
    public static int defaultRMIPort = CFG_PORT.getIntValue();
	
	/**
	 * Bind a singleton remote object to an RMI Registry using a name.
	 * 
	 * This functions as: bind(obj, name, RMI.defaultRMIServer, RMI.defaultRMIPort)
	 */
	public static final void bind(final Remote obj, final String name) 
	throws RemoteException{
		bind(obj, name,  defaultRMIServer, defaultRMIPort);
	}
	
	public static final void bind(final Remote obj, final String name, final String registryHost, int registryPort) 
	throws RemoteException{
		if(System.getSecurityManager()==null){
			System.setSecurityManager(new RMISecurityManager());
		}
		// UnicastRemoteObject instances need no export here. Any other Remote is exported on an
		// anonymous port (0) before binding.
		if(!(obj instanceof UnicastRemoteObject)){
			log.debug("Exporting object...");
			UnicastRemoteObject.exportObject(obj, 0);
		}
		log.debug("Getting registry: " + registryHost +":" + registryPort);
		Registry r = LocateRegistry.getRegistry(registryHost, registryPort);
		// rebind replaces whatever was bound under this name, without AlreadyBoundException.
		r.rebind(name, obj);
		log.debug("Binding in registry (" + registryHost +":" + registryPort +"): " + obj.getClass().getName() + " as " + name);
	}
	
	public static final void bindQuiet(final Remote obj, final String name) {
		bindQuiet(obj, name, defaultRMIServer, defaultRMIPort);
	}			
	
	public static final void bindQuiet(final Remote obj, final String name, final String registryHost) {
		bindQuiet(obj, name, registryHost, defaultRMIPort);
	}			
	
	public static final void bindQuiet(final Remote obj, final String name, final String registryHost, int registryPort) {
		try{
			bind(obj, name, registryHost, registryPort);
		}catch(RemoteException rmie){
			log.error("Error binding " + name + " (" + obj.getClass().getName() + 
				") fetching station manager from the rmiregistry.  Please ensure:\n" +
				"\t- the rmiregistry been started\n" +
				"\t- the code is accessible and a codebase specified(-Djava.rmi.server.codebase=http://somewhere/dir)\n" +
				"\t- a security policy has been specified (-Djava.security.policy=java.policy)\n");
			// Failures are logged and printed but not rethrown, so the caller carries on unbound.
			rmie.printStackTrace(System.err);
		}
	}
	
	public static final void unbind(final String name, final String registryHost, int registryPort) 
	throws RemoteException, NotBoundException{
		log.debug("Unbinding '" + name + "' from //" + registryHost + "/" + registryPort);
		LocateRegistry.getRegistry(registryHost, registryPort).unbind(name);
	}
	
	/**
	 * Both RemoteException and NotBoundException are logged and swallowed; nothing reaches the
	 * caller.
	 */
	public static final void unbindQuiet(final String name, final String registryHost, int registryPort) {
		try{
			unbind(name, registryHost, registryPort);
		}catch(RemoteException e){
			log.error("Error Unbinding '" + name + "' from //" + registryHost + "/" + registryPort, e);
		}
		catch(NotBoundException e){
			log.error("Error Unbinding '" + name + "' from //" + registryHost + "/" + registryPort, e);
		}
	}
	
	public static final void unbindQuiet(final String name, final String registryHost) {
		unbindQuiet(name, registryHost, defaultRMIPort);
	}
	
	public static final void unbindQuiet(final String name) {
		unbindQuiet(name, defaultRMIServer, defaultRMIPort);
	}
	
	public static final Remote lookup(final String name) 
	throws NotBoundException, MalformedURLException, RemoteException{
		return lookup(name, defaultRMIServer, defaultRMIPort);
	}
	
	public static final Remote lookup(final String name, final String registryHost, int registryPort) 
	throws NotBoundException, MalformedURLException, RemoteException{
		if(System.getSecurityManager()==null){
			System.setSecurityManager(new RMISecurityManager());
		}
		// A port of -1 leaves the port out of the URL. Host "localhost", port 1099 and name "Svc"
		// give "//localhost:1099/Svc".
		final String base = "//" + registryHost + (registryPort != -1 ? ":" +
			registryPort : "") + "/" + name;
		log.debug("RMI Lookup of: " + base);
		final Remote result =  Naming.lookup(base);
		log.debug("Fetched");
		return result;
	}
	
	/**
	 * Unbind a collection of bind names.  Not interruptable.
	 * @param bindNames
	 */
	public static void unbind(Collection bindNames){
		final Iterator i = bindNames.iterator();
		while(i.hasNext()){
			// Uses the default host and port, and one failing name does not stop the rest.
			unbindQuiet((String)i.next());
		}
	}

	/**
	 * Bind a collection of objects.  Not interruptable.
	 * 
	 * @param toBind - objects to bind
	 * @return the names the objects were bound as
	 * @throws MalformedURLException
	 * @throws RemoteException
	 */
	public static Collection bind(Collection toBind)
	throws MalformedURLException, RemoteException{
		final Collection bindNames = new ArrayList();
		//bind.
		int count = 0;
		log.debug("Binding objects.");
		Iterator i = toBind.iterator();
		while(i.hasNext()){
			Remote proc = (Remote)i.next();
			boolean bound = false;
			while(!bound){
				// count is not reset between objects. Two objects of class a.B on an empty
				// registry get a.B0 and then a.B1.
				String bindName = proc.getClass().getName()+count++;
				try{
					// A successful lookup means the name is taken, so the loop tries the next
					// count. NotBoundException marks a free name, while other remote failures
					// propagate.
					RMI.lookup(bindName);
					log.debug("An object is already bound as: " + bindName + ".  Trying next.");
				}catch(NotBoundException e){
					// Lookup and bind both use the default host and port, so probing and binding
					// hit the same registry.
					RMI.bind(proc, bindName);
					log.debug("Bound object: " + bindName + "->" + proc);
					bindNames.add(bindName);
					bound = true;
				}
			}
		}
		return bindNames;
	}
	/**
	 * Returns the registry on the default server and port.
	 * @return RMI Registry
	 */
	public static Registry getRegistry() 
	throws RemoteException{
		return LocateRegistry.getRegistry(defaultRMIServer, defaultRMIPort);
	}
	
	/**
	 * True if RMI registry appears to be running on the default host / port.
	 * @return
	 */
	public static boolean isRunning(){
		try{
			// list is only a probe: any RemoteException is read as no registry running.
			RMI.getRegistry().list();
			return true;
		}catch(RemoteException e){
			return false;
		}
	}

}
