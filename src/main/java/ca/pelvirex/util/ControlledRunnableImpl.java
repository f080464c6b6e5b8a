package ca.pelvirex.util;

import org.apache.log4j.Logger;

/**
 * Use this where you need to control the body of the run function.
 *
 * Allows useful synchronization when used with a worker thread pool, as it is
 * possible to verify when all threads are finished
 */
public abstract class ControlledRunnableImpl implements ControlledRunnable {

    private static final Logger log = Logger.getLogger(ControlledRunnableImpl.class);

    /**
     * If false stop(); otherwise keep trying to run
     */
    private boolean running = true;

    protected String name;

    /**
     * Lock object used to wake the run loop; restart() and stop() notify it.
     */
    private Object restartLock = new Object();

    public ControlledRunnableImpl(String name) {
        this.name = name;
    }

    /**
     * Only wakes a thread waiting in run(); a notify that arrives while onRun() is still executing
     * is lost.
     */
    public void restart() {
        synchronized (restartLock) {
            restartLock.notifyAll();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * This method is called to terminate processing
     */
    public void stop() {
        // The flag is cleared before the notify, so the woken thread sees it and ends.
        running = false;
        synchronized (restartLock) {
            restartLock.notifyAll();
        }
    }

    /**
     * Overrides Runnable.run() - you probably don't want to use the method.
     * Instead, use the onRun method.
     */
    public final void run() {
        init();
        // onRun() runs once right away, and again after each wake-up.
        running = true;
        while (running) {
            try {
                onRun();
            } catch (Exception e) {
                log.error("A critical exception was caught while running.  Stopping.", e);
            }

            // Wait on notify, unless stop() came while onRun() was executing
            synchronized (restartLock) {
                try {
                    if (running)
                        restartLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }// end external loop
        // Threads waiting on this object are notified once the loop has ended.
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Once running is started, this method is called.  After it returns, it is
     * run again each time restart() is called, until stopped
     */
    protected abstract void onRun() throws Exception;


    /**
     * Optional method for initialization, called once
     *
     */
    protected void init() {
    }

    public String toString() {
        return this.getClass().getName() + " name: " + name;
    }
}
