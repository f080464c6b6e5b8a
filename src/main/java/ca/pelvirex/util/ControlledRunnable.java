package ca.pelvirex.util;

/**
 * Contract for a runnable whose processing can be restarted or stopped from outside.
 */
public interface ControlledRunnable extends Runnable {

    /**
     * This method is called to initiate or continue processing.
     */
    public void restart();

    public String getName();

    /**
     * This method is called to stop or fail-over processing
     */
    public void stop();
}
