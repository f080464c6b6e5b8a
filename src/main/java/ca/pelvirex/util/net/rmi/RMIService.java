package ca.pelvirex.util.net.rmi;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A one class, rmi server that exits when the process dies.  Provide
 * the objects to be registered from getRMIRegisterables(); they are
 * bound, and unbound again once the process is shutting down.
 * 
 * If no objects are provided, run fails with an exception.
 * 
 */
public abstract class RMIService extends Application{

	private static Logger log = Logger.getLogger(RMIService.class);
	protected Collection bindNames = new ArrayList();
	public RMIService(String description){
		super(description);
	}
	
	/**
	 * Binds through the shared manager, blocks until shutdown begins, then unbinds the same names.
	 */
	protected void run(final ArgumentContext ctx) throws Throwable{
		Collection items = getRMIRegisterables();
		if(items != null && !items.isEmpty()){
			bindNames = RMIFactory.getManager().bind(items);
			waitForCompletion();
			RMIFactory.getManager().unbind(bindNames);
		}else{
			throw new RuntimeException ("No objects found to bind.  Perhaps runtime objects were not detected?  Exiting.");
		}		
	}
	
	protected abstract Collection getRMIRegisterables();
	
	/**
	 * Adds a shutdown hook - terminates when the process dies.
	 *
	 */
	protected void waitForCompletion(){
		// The hook is registered before waiting; its notifyAll is what ends the wait.
		Runtime.getRuntime().addShutdownHook(new Thread(new Hook()));
		log.info("Waiting for service termination...");
		synchronized(waiter){
			try{
				// An interrupt also ends the wait, and run then goes on to unbind.
				waiter.wait();
			}catch(InterruptedException e){
			}
		}
	}
	
	private Object waiter = "";
	public class Hook implements Runnable{
		public void run(){
			synchronized(waiter){
				waiter.notifyAll();
			}	
			// The process may halt before the woken run() unbinds, so the hook unbinds too.
			try{
				// run and the hook may both unbind the same names. The manager logs a name that is
				// no longer bound as a warning and ignores it.
				RMIFactory.getManager().unbind(bindNames);
			}catch(Exception e){
				log.warn("Error occured on shutdown, ignoring: " + e.getMessage());
			}
		}
	}	
	
	
}
