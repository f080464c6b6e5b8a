package ca.pelvirex.util;

import org.apache.log4j.Logger;

/**
 * Runs doRun on its own thread; startAndJoinWithTimeout starts it, waits up to a timeout and
 * returns the result or rethrows what doRun threw.
 */
public abstract class TimeoutThread extends Thread {
    private static final Logger log = Logger.getLogger(TimeoutThread.class);
    private Object result;
    private Throwable thrown;
    private boolean running;
    private long stop;
    private long runtime;
    private long start;
    private boolean timedOut;

    public TimeoutThread(String name) {
	super(name);
    }

    /**
     * Fields are reset first, so a later call to run starts from a clean state; notifyAll in
     * finally wakes a waiter whether doRun returned or threw.
     */
    final public void run() {
	log.info("Starting thread: " + this.getName());
	runtime = -1;
	timedOut = false;
	start = System.currentTimeMillis();
	running = true;
	thrown = null;
	result = null;
	try {
	    result = doRun();
	} catch (Throwable e) {
	    thrown = e;
	    // On failure the result becomes the exception message, which may be null.
	    result = e.getMessage();
	} finally {
	    runtime = System.currentTimeMillis() - start;
	    log.info("Thread finished , runtime was: " + runtime);
	    running = false;
	    synchronized (this) {
		notifyAll();
	    }
	}
    }

    protected abstract Object doRun() throws Throwable;

    public void suggestStop() {
	// Only clears the running flag; doRun must check it itself, since nothing interrupts the
	// thread.
	running = false;
    }

    public Object startAndJoinWithTimeout(long timeout) throws Throwable {
	log.info("starting: " + getName());
	this.start();
	// wait until the thread ends or the timeout passes; a timeout of zero waits with no limit.
	join(timeout);
	this.suggestStop();
	// Adds 100 ms, so a run within 100 ms of the timeout counts as timed out; a timeout of zero
	// has no limit to pass.
	runtime = System.currentTimeMillis() - start + 100;//plus 100 just for fudging
	timedOut = (timeout > 0 && runtime > timeout);
	log.info("Finished run, runtime was: " + runtime + " and timeout: " + timeout
		+ " so " + (timedOut ? "timed out" : "did not time out"));
	if (thrown != null) {
	    throw thrown;
	}
	return result;
    }

    public long getRuntime() {
	return runtime;
    }

    public boolean timedOut() {
	return timedOut;
    }
}
