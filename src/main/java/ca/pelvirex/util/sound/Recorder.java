package ca.pelvirex.util.sound;

import java.io.File;
import java.io.IOException;

public interface Recorder {
	public void stop();

	public boolean isRecording();

	/**
	 * Blocks until recording finishes.
	 */
	public void startAndWait() throws InterruptedException, IOException;

	public void start() throws IOException;

	/**
	 * @param timeoutInS
	 *            How long to wait before timing out (in seconds).
	 */
	public void setTimeout(int timeoutInS);

	public void setListener(RecorderListener listener);

	/**
	 * Must be called before start(); the recorder writes to this file.
	 */
	public void setDestination(File dest);
}
