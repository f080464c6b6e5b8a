/*
 * Playback contract: start asynchronously or wait for completion, stop or interrupt, query state,
 * and set the source URL, with events sent through Notifier.
 */
package ca.pelvirex.util.sound;

import ca.pelvirex.java.notify.Notifier;

import java.net.URL;

public interface Player extends Notifier {
	void start();

	void startAndWait();

	void stop();

	void interrupt();

	boolean isPlaying();

	void setSource(URL url);

}
