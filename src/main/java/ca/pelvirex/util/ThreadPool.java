package ca.pelvirex.util;

import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import org.apache.log4j.Logger;

/**
 * A simple threading class that creates threads to execute
 * code in a threaded fashion.
 */
public class ThreadPool extends PoolImpl {

	// =============== Inner Classes =========================
	
	public class ThreadTerm extends Thread {
		public void run() {
			// The shutdown hook makes every idle pooled thread die; threads that are still running
			// are not in the pool and are not stopped.
			while( items.size() > 0) {
				ReusableThread currThread = (ReusableThread)items.remove(0);
				currThread.die();
			}
		}
	}
	
	// ================= Class Members =======================	
	private final static Logger log = Logger.getLogger(ThreadPool.class);

	
	// ================= Methods ===========================

  public ThreadPool(int prime) {
    super(prime);

    // Each pool registers its own hook, which keeps the pool reachable until the JVM exits.
    Runtime.getRuntime().addShutdownHook(new ThreadTerm());
  }
  
	protected Object newInstance() throws InstantiationException {
		return new ReusableThread(this);
	}
  
	public ReusableThread startThread(Runnable body) {
		return startNamedThread(body, null);
	}
	
	public ReusableThread startNamedThread(Runnable body, String name) {
		try {
			ReusableThread thread = (ReusableThread)takeInstance();
      
      if(name != null)
        thread.setName(name);
      
			thread.setBody(body);
			thread.restart();
			
			return thread;
		} catch (InstantiationException e) {
			throw new RuntimeException("Error creating instance, impossible I say!"); 
		} 		
	}
	
	/**
	 * This works only if the pool is added as a listener, and the thread already returns itself to
	 * its source after each run, so doing both would return it twice.
	 */
	public boolean onEvent(Object notifier, Event event) {
		if( event instanceof ReusableThread.FinishEvent) {
			ReusableThread thread = (ReusableThread)notifier;
      thread.removeListeners();
			returnInstance(thread);
      log.debug("Returned thread: "+notifier);
		}
		return true;
	}
	
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}
	
	public void clear() {
		while(!items.isEmpty()) {
			ReusableThread curr = (ReusableThread)items.remove(0);
			curr.die();
		}
	}
	
  /**
   * Start the given body in a pooled thread.
   * @param body the body of the thread to execute
   * @param listener will receive events from the thread, may be null
   * @return the thread that executes the body.
   */
 	public ReusableThread startThread(Runnable body, Listener listener) {
		try {
			ReusableThread thread = (ReusableThread)takeInstance();
			thread.setBody(body);
      
      // The listener is added before the thread starts or is woken, so it also receives the start
      // event.
      thread.restart(listener);

			return thread;
		} catch (InstantiationException e) {
			throw new RuntimeException("Error creating instance, impossible I say!"); 
		} 
	}
}
