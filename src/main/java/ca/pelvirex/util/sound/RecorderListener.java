package ca.pelvirex.util.sound;

import java.io.File;

/**
 * Listener for events triggered by a recorder.
 * 
 */
public interface RecorderListener {
	/**
	 * Called on the recording thread once capture has begun.
	 */
	public void onStartRecording(Recorder recorder, File file);

	/**
	 * End of recording
	 * 
	 * @param source
	 * @param file
	 *            The file recorded
	 */
	public void onEndRecording(Recorder source, File file);
}
