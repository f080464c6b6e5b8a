/*
 * Records from an audio capture line into a file. Each constructor opens a TargetDataLine at once,
 * either for the given format or for the recordFormat configuration entry with WAVE output, and
 * wraps it in an AudioInputStream. start requires setDestination, then runs run on a new thread,
 * where AudioSystem.write copies the captured stream into the destination file while listener
 * callbacks mark start and end. stop only stops the line; run drains and closes it once write
 * returns, and nothing here reopens it.
 */
package ca.pelvirex.util.sound;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.Util;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

public class JavaSoundRecorder implements Recorder, Runnable {
	private static final Logger log = Logger
			.getLogger(JavaSoundRecorder.class);

	/**
	 * Opening the line here means construction itself fails with LineUnavailableException when no
	 * line accepts the format.
	 */
	public JavaSoundRecorder(AudioFormat audiofmt, AudioFileFormat.Type tgtFmt) throws LineUnavailableException {
		targetType = tgtFmt;
		audioFormat = audiofmt;
		init();
	}

	/**
	 * 44100 Hz, 16-bit, 2 channels, 4-byte frames (2 channels times 2 bytes), little-endian.
	 */
	private static final AudioFormat AF_HQ_WAV = new AudioFormat(
			AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 2, 4, 44100.0f,
			false);
	/**
	 * Static fields initialize in textual order, so AF_HQ_WAV is already set when this entry's
	 * constructor formats it as the default.
	 */
	private static final AudioFormatConfigurationEntry CFG_REC_FORMAT = new AudioFormatConfigurationEntry(
			"recordFormat",
			AF_HQ_WAV,
			"Record format (" + AudioFormatConfigurationEntry.DESC + ")");

	private TargetDataLine recordLine;
	private final AudioFileFormat.Type targetType;
	private AudioInputStream ais;
	private File outFile;

	private static class AudioFormatConfigurationEntry extends
			StringConfigurationEntry {
		/**
		 * Field order shared by afToString and getAudioFormatValue: frame rate comes before sample
		 * size, and sample rate is sixth.
		 */
		public static final String DESC = "'encoding(SIGNED|UNSIGNED|ULAW|ALAW),framerate(44100.0,etc),samplesize(8,16,etc),channels(2,etc),framesize(4,etc),samplerate(44100.0),bigendian(true,false)'";

		public AudioFormatConfigurationEntry(String name,
				AudioFormat defaultValue, String description) {
			super(name, afToString(defaultValue), description);
		}

		/**
		 * AF_HQ_WAV becomes "SIGNED,44100.0,16,2,4,44100.0,false"; any encoding other than the
		 * three tested ones is written as ULAW.
		 */
		private static String afToString(AudioFormat defaultValue) {
			String result = "";
			if (defaultValue.getEncoding().equals(
					AudioFormat.Encoding.PCM_SIGNED)) {
				result += "SIGNED";
			} else if (defaultValue.getEncoding().equals(
					AudioFormat.Encoding.PCM_UNSIGNED)) {
				result += "UNSIGNED";
			} else if (defaultValue.getEncoding().equals(
					AudioFormat.Encoding.ALAW)) {
				result += "ALAW";
			} else {
				result += "ULAW";
			}
			result += "," + defaultValue.getFrameRate();
			result += "," + defaultValue.getSampleSizeInBits();
			result += "," + defaultValue.getChannels();
			result += "," + defaultValue.getFrameSize();
			result += "," + defaultValue.getSampleRate();
			result += "," + defaultValue.isBigEndian();
			return result;
		}

		public AudioFormat getAudioFormatValue() {
			String[] values = Util.stringToArray(getStringValue());
			// Fewer than seven fields is rejected; fields past the seventh are ignored.
			if (values.length < 7) {
				throw new ConfigurationException("Error in entry.  Expected "
						+ DESC);
			}
			// Matching is case-insensitive, and any unrecognised encoding name, including SIGNED,
			// falls back to PCM_SIGNED.
			AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
			String encStr = values[0].toUpperCase();
			if (encStr.equals("UNSIGNED")) {
				encoding = AudioFormat.Encoding.PCM_UNSIGNED;
			} else if (encStr.equals("ALAW")) {
				encoding = AudioFormat.Encoding.ALAW;
			} else if (encStr.equals("ULAW")) {
				encoding = AudioFormat.Encoding.ULAW;
			}

			// A non-numeric field throws NumberFormatException; the boolean field is false for
			// anything other than "true" in any case.
			float framerate = Float.parseFloat(values[1]);
			int samplesize = Integer.parseInt(values[2]);
			int channels = Integer.parseInt(values[3]);
			int framesize = Integer.parseInt(values[4]);
			float samplerate = Float.parseFloat(values[5]);
			boolean bigendian = Boolean.parseBoolean(values[6]);

			// AudioFormat takes sample rate second and frame rate sixth, so configuration fields 5
			// and 1 swap places here.
			return new AudioFormat(encoding, samplerate, samplesize, channels,
					framesize, framerate, bigendian);
		}
	}

	/**
	 * Records and writes to given file.  you must call setDestination() prior to calling
	 * start().
	 * 
	 * @throws LineUnavailableException
	 * 
	 */
	public JavaSoundRecorder() throws LineUnavailableException {
		// The configuration is read at construction, so a malformed entry fails here, before any
		// line is opened.
		audioFormat = CFG_REC_FORMAT.getAudioFormatValue();
		targetType = AudioFileFormat.Type.WAVE;
		init();
	}

	/**
	 * Opens the capture line on the format; opening can fail with LineUnavailableException.
	 */
	private void init() throws LineUnavailableException {
		DataLine.Info info = new DataLine.Info(TargetDataLine.class,
				audioFormat);
		recordLine = (TargetDataLine) AudioSystem.getLine(info);
		recordLine.open(audioFormat);
		// This stream reads from the open line and is what run writes to the file.
		ais = new AudioInputStream(recordLine);
	}

	/**
	 * Set and cleared on the recording thread and read by isRecording from other threads.
	 */
	public boolean recording = false;
	private RecorderListener listener;
	private Thread thread;
	private int timeoutInS;
	private final AudioFormat audioFormat;

	@Override
	public void setListener(RecorderListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTimeout(int timeoutInS) {
		this.timeoutInS = timeoutInS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.pelvirex.util.sound.Recorder#start()
	 */
	public void start() {
		// Checked before a thread exists, so a missing destination fails on the caller's thread.
		if (outFile == null) {
			throw new RuntimeException(
					"Developer: please call setDestination() prior to starting recording.");
		}
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void startAndWait() throws InterruptedException {
		start();
		// Waits timeoutInS seconds, e.g. 5 gives 5000 ms; with 0, join waits with no limit, so the
		// recording is never cut off here.
		thread.join(timeoutInS * 1000L);
		if (thread.isAlive()) {
			stop();
			thread.join();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The line starts before the flag and the listener call, so onStartRecording sees capture
		// already running.
		recordLine.start();
		recording = true;
		log.debug("Recording...");
		if (listener != null) {
			listener.onStartRecording(this, outFile);
		}
		try {
			// Blocks, reading the capture stream until it ends, then returns.
			AudioSystem.write(ais, targetType, outFile);
		} catch (IOException e) {
			// The return still runs the finally block, so onEndRecording is delivered even when
			// writing fails.
			e.printStackTrace();
			return;
		} finally {
			// Runs on success or failure: drain waits for buffered data, then close releases the
			// line init opened.
			recording = false;
			recordLine.drain();
			recordLine.close();
			log.debug("Recording complete.");
			if (listener != null) {
				listener.onEndRecording(this, outFile);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.pelvirex.util.sound.Recorder#stop()
	 */
	public void stop() {
		// Stops capture without closing; run closes the line after the write returns.
		recordLine.stop();
	}

	public void join() throws InterruptedException {
		// thread is assigned only in start, so start must be called first.
		thread.join();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.pelvirex.util.sound.Recorder#isRecording()
	 */
	public boolean isRecording() {
		return recording;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ca.pelvirex.util.sound.Recorder#setDestination(java.io.File)
	 */
	public void setDestination(File dest) {
		this.outFile = dest;
	}
}
