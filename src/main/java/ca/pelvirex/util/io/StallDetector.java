package ca.pelvirex.util.io;

/**
 * Utility class to watch activity for stalls, and notify a listener.
 */
public class StallDetector extends Thread {
    private final long maxStall;
    private final StallListener listener;
    private long lastTime;
    private boolean running;

    public StallDetector(long maxStallMillis, StallListener listener) {
        maxStall = maxStallMillis;
        this.listener = listener;
        // The monitoring thread starts inside the constructor, so the detector is live as soon as
        // it is built and needs no separate start call; running is set first, so an early end()
        // is not undone.
        running = true;
        start();
    }

    /**
     * Reset the stall counter.
     */
    public void touch() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Actively monitor for stalls, notifying the listener when one occurs.
     */
    public void run() {
        lastTime = System.currentTimeMillis();
        while (running) {
            if (System.currentTimeMillis() - lastTime > maxStall) {
                // lastTime is passed as it was when the stall was found; returning false ends the
                // thread, and returning true restarts the window from now.
                boolean cont = listener.onStall(this, lastTime, maxStall);
                if (!cont) {
                    return;
                }
                touch();
            }
            // Wait for a second and check again.
            try {
                // Checks run about once a second, so a stall is reported up to a second after
                // maxStall has passed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Shutdown this monitor.
     */
    public void end() {
        // Clearing the flag before the interrupt means the loop sees the change when the sleep
        // wakes early and exits without waiting out the second.
        running = false;
        synchronized (this) {
            interrupt();
        }
    }

    public static interface StallListener {
        /**
         * Called if no activity has been seen within the allowed time.
         * @return true if monitoring should continue, or false if we should stop monitoring.
         */
        public boolean onStall(StallDetector source, long lastActivityMillis, long timeoutMillis);
    }

}
