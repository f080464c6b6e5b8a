package ca.pelvirex.util;

import ca.pelvirex.java.collection.pool.Pool;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.Notifier;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReusableThread extends Thread implements Notifier {

	// ------------- Events -------------------
	public static class StartEvent extends Event {
		public Runnable body;

		public StartEvent(Runnable body) {
			super("Started: " + body);
			
			this.body = body;
		}
	}

	public static class FinishEvent extends Event {
		public Runnable body;

		public FinishEvent(Runnable body) {
			super("Finished: " + body);

			this.body = body;
		}
	}
	
	public static class DyingEvent extends Event {
		// a resuable thread object is about to die.
		public DyingEvent() {
			super("Resuable thread dying");
		}
	}
	
	// =========== Members =================
	
	private boolean running;
	private boolean restarted;
	private Runnable body;
	private Collection<Listener> listeners = new ArrayList<Listener>();
	private Pool src;
	
	// ============= Methods.=================
	
	/**
	 * Create a new reusable thread that will return instances to the given source
	 * pool when finished.
	 * @param src the source of this reusable thread
	 */
	public ReusableThread(Pool src) {
		this.src = src;
	}
	
	/**
	 * Create a new reusable thread that will run the given body.
	 * @param body each time ReusableThread is started, this body will be run once.
	 */
	public ReusableThread(Runnable body) {
		super();
		
		this.body = body;
		
	}

	/**
	 * Create a named thread.
	 * @param name the name of the thread.
	 */
	public ReusableThread(String name) {
		super(name);
		
	}

	/**
	 * 
	 * @param body the body of the thread.
	 * @param name the name of the thread
	 */
	public ReusableThread(Runnable body, String name) {
		super(name);

		this.body = body;
	}
	
	protected void finalize() throws Throwable {
		die();
		super.finalize();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		running = true;
		while(running) {
			notify(new StartEvent(body));

			try {
				// A null body throws here and is reported as an error event.
				body.run();
			} catch (Throwable t) {
				notify(new ErrorEvent("Error during processing of: "+body,t));
			} finally {			
				notify(new FinishEvent(body));
        // need to reset listeners for pool instance to make sure listeners of this one are no longer around
        // when it is returned.
        removeListeners();
        
        if( src != null ) {
  	      src.returnInstance( this );
        }
			}			
			
      synchronized(this) {
        try {
          // A restart sent before this wait begins is kept in the restarted flag.
          while (!restarted && running)
            this.wait(); // wait to be started again...
        } catch (InterruptedException e) { }
        restarted = false;
      }	
		}			
		// Only listeners added after the last run are still present when this dying event is sent.
		notify(new DyingEvent());
	}
	
	public void setBody(Runnable body) {
		this.body = body;
	}
	
	/**
	 * Restart the thread, starting it if it is not yet running.
	 */
	public void restart() {
    restart(null);
	}
	
  /**
   * Restart the thread, starting it if it is not yet running.
   * @param listener will receive events from this object.
   */
  public void restart(Listener listener) {
    if(listener != null)
      listeners.add(listener);
    
		// start is called only on the first restart; after that, the notifyAll wakes the waiting
		// loop to run the current body again.
		if(!running) {
			running = true;
			start();
		} else synchronized(this) {
      restarted = true;
      this.notifyAll();
    }
	}
	
	public void die() {
		running = false;
		
		synchronized(this) {
			this.notifyAll();
		}
	}
	
	protected void notify(Event event) {
		// The listener list is not synchronized, so adding a listener while events are being sent
		// can throw ConcurrentModificationException.
		Iterator<Listener> i = listeners.iterator();
		while( i.hasNext() ) {
			i.next().onEvent(this, event);
		}
	}
	
	
	
	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}
	
	public void removeListeners() {
		this.listeners.clear();
	}
}
