package ca.pelvirex.java.run;

import ca.pelvirex.util.ControlledMeteredRunnableImpl;

/**
 * A named runner thread: runInit once per start, then runBody while it returns true; stop ends
 * the body loop, restartBody runs it again and die ends the thread.
 */
public abstract class RestartableRunner extends ControlledMeteredRunnableImpl {

	private final String name;

	public RestartableRunner(String name) {
		this.name = name;
	}

	@Override
	protected Thread createThread() {
		// The thread carries the runner's name.
		return new Thread(this, name);
	}

	@Override
	protected final boolean doRun() {
		return runBody();
	}

	/** One pass of the body; true runs it again. */
	protected abstract boolean runBody();
}
