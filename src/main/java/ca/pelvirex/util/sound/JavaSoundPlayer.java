/*
 * Plays audio from the source URL as the body that PlayerImpl.run calls on the playback thread.
 * doRun opens the URL, converts the stream to 16-bit signed little-endian PCM with the source's
 * sample rate and channel count, and copies it in 512-byte chunks to a SourceDataLine opened for
 * that format. Copying ends at end of stream or when stop clears the shared running flag. pause
 * toggles a flag that makes the loop wait between chunks.
 */
package ca.pelvirex.util.sound;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.util.ProcessManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

public class JavaSoundPlayer extends PlayerImpl implements Player, Runnable {
	public static final FileConfigurationEntry CFG_VOXPLAY = new FileConfigurationEntry(
			"voxplay", "{$RootDir}/bin/voxplay",
			"Application to play voxes (/path/to/app $1)");

	private static AudioFormat lastFormat = null;
	private static DataLine.Info info = null;
	private static int EXTERNAL_BUFFER_SIZE = 512;
	private static final Logger log = Logger.getLogger(JavaSoundPlayer.class);
	private ProcessManager ctx;
	private boolean paused = false;

	public JavaSoundPlayer() {
		super();
	}

	public JavaSoundPlayer(URL url) {
		super();
		// PlayerImpl.run throws if this stays null, so the no-arg constructor needs setSource
		// before start.
		this.url = url;
	}

	public JavaSoundPlayer(File file) {
		this();
		try {
			this.url = file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException("Unexpected");
		}
	}

	/**
	 * Toggles between paused and playing.
	 */
	public void pause() {
		// Takes effect only between chunks: the chunk being written finishes first, then the loop
		// waits until the flag is toggled back or playback stops.
		paused  = !paused;
	}
	
	@Override
	public void doRun() throws Exception {
		String extension = url.toString().toUpperCase();
		int pos = extension.lastIndexOf(".");
		if (pos > -1) {
			extension = extension.substring(pos);
		}
		AudioInputStream audioInputStream = AudioSystem
				.getAudioInputStream(url);
		AudioFormat baseFormat = audioInputStream.getFormat();
		// Frame size is channels times 2 because each 16-bit sample takes 2 bytes, e.g. stereo
		// gives 4-byte frames; frame rate equals sample rate, and false means little-endian.
		AudioFormat decodedFormat = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED, baseFormat.getSampleRate(),
				16, baseFormat.getChannels(), baseFormat.getChannels() * 2,
				baseFormat.getSampleRate(), false);

		// Get a line that can play back at this format.
		AudioInputStream din = AudioSystem.getAudioInputStream(decodedFormat, audioInputStream);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class,
				decodedFormat);
		SourceDataLine line = (SourceDataLine) AudioSystem
				.getLine(info);
		line.open(decodedFormat);
		line.start();
		int nBytesRead = 0;
		byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];
		running = true;
		try {
			// read returns -1 at end of stream; stop() clearing running ends the loop after the
			// current chunk.
			while (nBytesRead != -1 && running) {
				nBytesRead = din.read(abData, 0, abData.length);
				// Only -1 is excluded, so a zero-byte read writes nothing and the loop reads
				// again.
				if (nBytesRead >= 0) {
					line.write(abData, 0, nBytesRead);
				}
				// Waiting in 500 ms steps rechecks running, so stop still ends playback while
				// paused; wait needs this object's monitor, hence the synchronized block.
				while (paused && running) {
					synchronized (this) {
						wait(500);
					}
				}
			}
		} finally {
			// Runs on errors too; drain blocks until queued audio has played before the line is
			// stopped and closed.
			running = false;
			line.drain();
			line.stop();
			line.close();
			din.close();
			audioInputStream.close();
		}
	}
}
