/*
 * Runs a service process over RMI. run binds the objects from getBinds through RMIFactory's
 * manager, exports and binds itself, registers a shutdown hook, then blocks in doOnBind until
 * terminate() notifies the shared waiter monitor. Afterwards it unbinds every name,
 * force-unexports the bound objects and keeps retrying to unexport itself until that succeeds. The
 * shutdown hook repeats the unbinding when the list bind produced names.
 */
package ca.pelvirex.util.net.rmi;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.ConnectException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;

public abstract class ServiceApplication extends Application implements Service, Serializable {
	
	/**
	 * Monitor shared by doOnBind, which waits on it, and terminate, which wakes it.
	 */
	protected Object waiter = "";
	private Collection binds;
    private Collection bindNames;
    private String thisBind;
	
	protected ServiceApplication(String desc) {
		super(desc);
	}

	@SuppressWarnings("unchecked")
	protected void run(ArgumentContext ctx) throws Throwable {
				
		binds = getBinds();
		bindNames = null;

		try { 
			bindNames = RMIFactory.getManager().bind(binds);
		} catch(ConnectException e) {
			throw new IOException("Error connecting to RMIManager", e);
		}
		
		// Exported on an anonymous port before binding, so that remote callers can reach
		// terminate() once the name is registered.
		UnicastRemoteObject.exportObject(this, 0);
		thisBind = RMIFactory.getManager().bind(this);		
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(this)));

		doOnBind();		
		
		RMIFactory.getManager().unbind(bindNames);
		RMIFactory.getManager().unbind(thisBind);
		// Ends the hosting, so that the process can end once a remote terminate() has returned.
		for (Object bound : binds)
			UnicastRemoteObject.unexportObject((java.rmi.Remote) bound, true);
		// With force false, unexport returns false while calls are still running, such as the
		// remote terminate() that woke doOnBind, so the loop retries every 100 ms until they
		// finish.
		while (!UnicastRemoteObject.unexportObject(this, false))
			Thread.sleep(100);
	}

	public Collection getBoundNames() {
		return bindNames;
	}
	
	protected abstract Collection getBinds();

	/**
	 * Default body blocks until terminate() or an interrupt; either way run goes on to unbind and
	 * unexport.
	 */
	protected void doOnBind() {
		try {
			synchronized(waiter) {
				waiter.wait();
			}
		} catch(InterruptedException e) {}
	}

	public void terminate() {
		synchronized(waiter) {
			waiter.notifyAll();
		}
	}
	
	private class ShutdownHook implements Runnable {
		private ServiceApplication app;
		
		public ShutdownHook(ServiceApplication app) {
			this.app = app;
		}
		
		public void run() {
			// Only unbinds when the list binds succeeded and produced at least one name; this
			// application's own name goes with them.
			if(bindNames != null && !bindNames.isEmpty()) {
				try {
					RMIFactory.getManager().unbind(bindNames);
					RMIFactory.getManager().unbind(thisBind);
				} catch(Exception e) {
					log.warn("Error occured on shutdown, ignoring: " + e.getMessage());
				}
			}
		}
	}
	
}
