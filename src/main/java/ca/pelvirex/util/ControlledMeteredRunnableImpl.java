package ca.pelvirex.util;

import org.apache.log4j.Category;

/**
 * A superclass for self-restarting threads, with optional protection against restarting too
 * often; ControlledRunnable is the more generic interface
 */
public abstract class ControlledMeteredRunnableImpl implements Runnable, ControlledRunnable {

    private static Category log = Category.getInstance(ControlledMeteredRunnableImpl.class.getName());

    private Thread thread;

    /**
     * If false stop(); otherwise keep trying to run
     */
    protected boolean running = false;

    /**
     * Indicates body restart is needed
     */
    private boolean restartBody = false;

    /**
     * The length of the restart window, in ms
     */
    private int restartWindow = 5000;

    /**
     * The number of restarts allowed with the window
     */
    private int restartCount = 2;

    /**
     * Indicates the restart protection is enabled
     */
    private boolean restartProtection = false;

    /**
     * The number of times the thread has restarted
     */
    private int spawnCount = 0;

    /**
     * The first spawn of this window
     */
    private long firstSpawn = 0;
    private String threadName = null;

    public ControlledMeteredRunnableImpl() {
    }

    public ControlledMeteredRunnableImpl(int restartCount, int restartWindowMS) {
        this();
        enableRestartProtect(restartCount, restartWindowMS);
    }


    /**
     * Starts processing
     */
    public void start() {
        restart();
    }

    /**
     * This method is called to initiate processing again
     */
    public synchronized void restart() {
        // Both flags are set before the thread is woken, so the run loop sees them once the
        // interrupt breaks its sleep.
        running = true;
        restartBody = true;
        // The first call creates and starts the thread; later calls only interrupt the existing
        // one.
        if (thread == null) {
            log.debug("Starting " + (threadName == null ? "unnamed" : threadName) + " thread");
            thread = createThread();
            if (threadName != null) {
                thread.setName(threadName);
            }
            thread.start();
        } else {
            log.debug("Interrupting thread");
            thread.interrupt();
        }
    }

    /**
     * Creates the thread if necessary - overide to implement more advanced
     * thread creation
     */
    protected Thread createThread() {
        return new Thread(this);
    }

    public String getName() {
        return getThread() != null ? getThread().getName() : null;
    }

    /**
     * This method is called to reinitialize the run body
     */
    public void restartBody() {
        restart();
    }

    /**
     * This method is called to terminate processing
     */
    public synchronized void stop() {
        // This only ends the current body loop; the thread keeps running and waits for restart().
        restartBody = false;
    }

    /**
     * Stop everything, kill the program
     */
    public synchronized void die() {
        log.debug("Stopping");
        // Clearing running makes the outer loop in run() exit after the interrupt wakes it.
        running = false;
        restartBody = false;
        if (thread != null) {
            thread.interrupt();
        }
    }
    private boolean sleep = false;
    private boolean initialized = false;
    private boolean tooFast = false;

    /**
     * Overrides Runnable.run() - you probably don't want to use the method.
     * Instead, override runInit() and doRun()
     */
    public final void run() {
        // run() is final; subclasses supply runInit() and doRun() instead.
        running = true;
        while (running) {
            log.debug("run loop");
            // runInit() runs again on every pass of the outer loop, i.e. after each wake-up.
            initialized = runInit();
            if (initialized) {
                log.debug("running");
                tooFast = false;
                restartBody = true;
                // The body repeats while doRun() returns true, unless restart protection finds
                // restarts too frequent.
                while (running && !tooFast && restartBody) {
                    try {
                        boolean again = doRun();
                        // A stop() that came while doRun() ran is kept.
                        synchronized (this) {
                            restartBody = restartBody && again;
                        }
                    } catch (ExceptionInInitializerError e) {
                        // An ExceptionInInitializerError is rethrown as a RuntimeException, which
                        // ends the thread.
                        throw new RuntimeException(e.getMessage(), e.getCause());
                    }
                    if (restartBody) {
                        log.debug("Finished run body and restarting");
                        if (restartProtection) {
                            tooFast = spawnProtect();
                            if (tooFast) {
                                onRestartAbort();
                                restartBody = false;
                            }
                        } else {
                            log.debug("restart protection not enabled");
                        }
                    }
                }// end runBody loop
                log.debug("Finished runBody and not restarting");
            }
            try {
                // The thread sleeps in long chunks until restart() or die() interrupts it; the
                // catch then returns to the outer loop.
                while (!initialized || !restartBody) {
                    log.debug("sleeping a while or until woken");
                    Thread.sleep(1000000);
                }
            } catch (InterruptedException ie) {
                log.debug("Interrupted");
            }
        }// end external loop
        log.debug("dead");

    }

    /**
     * Initialize the object each time before running.
     *
     * This method should return false if it is not OK to run (i.e. not connect to
     * the db), but requires external intervention, or true if ready to go.
     */
    protected boolean runInit() {
        return true;
    }

    /**
     * Overide this method with whatever run method you want to use
     *
     * @return true if the thread should restart
     */
    protected abstract boolean doRun();

    /**
     * Called when the body is restarting too quickly
     */
    protected void onRestartAbort() {
        log.warn("Body Restarting too quickly, sleeping.");

    }

    /**
     * enables spawn protection
     */
    protected void enableRestartProtect(int restartCount, int restartWindowMS) {
        // For example, a count of 2 and a window of 5000 ms allow two further restarts within five
        // seconds of the first.
        restartProtection = true;
        this.restartWindow = restartWindowMS;
        this.restartCount = restartCount;
    }

    protected void disableRestartProtection() {
        restartProtection = false;
    }

    /*
     * Should be called just once per respawn
     */
    private boolean spawnProtect() {
        long now = System.currentTimeMillis();
        // A zero count or zero start time opens a new window that counts this restart as the
        // first.
        if (firstSpawn == 0 || spawnCount == 0) {
            log.debug("new window");
            firstSpawn = now;
            spawnCount++;
        } else if (now - firstSpawn < restartWindow) {
            // Reaching the limit inside the window returns true, and run() then stops the body
            // loop.
            if (spawnCount >= restartCount) {
                log.debug("Respawned too many times in the window");
                return true;
            }
            log.debug("Increasting restart count");
            spawnCount++;
        } else {
            log.debug("old window expired, new window");
            // An expired window resets the count to zero, so the next call opens a fresh window.
            spawnCount = 0;
            firstSpawn = now;
        }
        if (log.isDebugEnabled()) {
            log.debug("Restart Protect: now: " + now + " firstSpawn: " + firstSpawn + " spawnCount:" + spawnCount);
        }
        return false;
    }

    public Thread getThread() {
        return thread;
    }
}
