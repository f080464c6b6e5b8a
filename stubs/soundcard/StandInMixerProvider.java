/*
 * Stand-in for a sound card (this machine has none): a Java Sound mixer registered through
 * javax.sound.sampled.spi.MixerProvider (META-INF/services in src/main/resources). Its
 * SourceDataLine takes written frames at the line's real rate, so playback lasts as long as the
 * sound (a tenth of a second is buffered by default); its TargetDataLine delivers frames at the
 * real rate from a test source, a 440 Hz tone.
 * Formats: PCM signed/unsigned, 8 or 16 bits, any rate, channels and byte order.
 */
package soundcard;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "pelvirex stubs",
			"Plays and records at the real rate, without a device", "1.0") {
	};
	private static final StandInMixer MIXER = new StandInMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO)) {
			return MIXER;
		}
		throw new IllegalArgumentException("Unknown mixer: " + info);
	}

	static DataLine.Info lineInfo(Class<?> type) {
		List<AudioFormat> formats = new ArrayList<AudioFormat>();
		int ns = AudioSystem.NOT_SPECIFIED;
		for (AudioFormat.Encoding enc : new AudioFormat.Encoding[] { AudioFormat.Encoding.PCM_SIGNED,
				AudioFormat.Encoding.PCM_UNSIGNED }) {
			formats.add(new AudioFormat(enc, ns, 8, ns, ns, ns, false));
			formats.add(new AudioFormat(enc, ns, 16, ns, ns, ns, false));
			formats.add(new AudioFormat(enc, ns, 16, ns, ns, ns, true));
		}
		return new DataLine.Info(type, formats.toArray(new AudioFormat[0]), 32, ns);
	}

	static class StandInMixer implements Mixer {
		private final Line.Info[] sources = { lineInfo(SourceDataLine.class) };
		private final Line.Info[] targets = { lineInfo(TargetDataLine.class) };

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return sources; }
		public Line.Info[] getTargetLineInfo() { return targets; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(sources[0]) ? sources : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(targets[0]) ? targets : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(sources[0]) || info.matches(targets[0]); }

		public Line getLine(Line.Info info) throws LineUnavailableException {
			AudioFormat[] wanted = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
			// The first requested format is kept even when it leaves fields unspecified, so a
			// later open() with no format throws LineUnavailableException, while a Java Sound line
			// opens with a concrete default format.
			AudioFormat format = wanted.length > 0 ? wanted[0] : new AudioFormat(44100f, 16, 2, true, false);
			if (info.matches(sources[0])) {
				return new Playback(format);
			}
			if (info.matches(targets[0])) {
				return new Capture(format);
			}
			throw new IllegalArgumentException("Line not supported: " + info);
		}

		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		/**
		 * Lines handed out by getLine are not tracked, so both lists stay empty even while lines
		 * are open, whereas a Java Sound mixer returns its open lines.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		/**
		 * The mixer always reports itself open, and open and close do nothing, unlike a Java Sound
		 * mixer, whose isOpen stays false until open is called.
		 */
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/** A data line whose frames move at the format's frame rate while it is started. */
	abstract static class StandInLine implements DataLine {
		protected AudioFormat format;
		protected int bufferSize;
		protected boolean open, started;
		protected long frames; // frames written (playback) or read (capture)

		StandInLine(AudioFormat format) { this.format = format; }

		public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, AudioSystem.NOT_SPECIFIED); }

		public synchronized void open(AudioFormat fmt, int size) throws LineUnavailableException {
			if (fmt.getFrameSize() < 1 || fmt.getFrameRate() <= 0) {
				throw new LineUnavailableException("Unsupported format: " + fmt);
			}
			format = fmt;
			int tenth = (int) Math.max(1, fmt.getFrameRate() / 10) * fmt.getFrameSize();
			bufferSize = size > 0 ? size - size % fmt.getFrameSize() : tenth;
			frames = 0;
			open = true;
		}

		public void open() throws LineUnavailableException { open(format); }
		public synchronized void close() { stop(); open = false; notifyAll(); }
		public boolean isOpen() { return open; }
		public boolean isRunning() { return started; }
		public boolean isActive() { return started; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000L / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(getClass().getInterfaces()[0], format); }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE line events are sent, whereas a
		 * Java Sound data line reports those changes to its listeners.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }

		long framesIn(long nanos) { return (long) (nanos * (double) format.getFrameRate() / 1e9); }
		long nanosOf(long n) { return (long) (n * 1e9 / format.getFrameRate()); }

		void waitNanos(long nanos) {
			if (nanos > 0) {
				try {
					wait(Math.max(1, nanos / 1000000), 0);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Plays to nowhere: written frames leave the buffer at the frame rate while started. */
	static class Playback extends StandInLine implements SourceDataLine {
		private long endNanos; // when the last written frame has played
		private long pausedLeft; // nanos of sound still buffered while stopped

		Playback(AudioFormat format) { super(format); }

		private long bufferedNanos() { return started ? Math.max(0, endNanos - System.nanoTime()) : pausedLeft; }

		public synchronized int write(byte[] b, int off, int len) {
			int fs = format.getFrameSize();
			if (len % fs != 0) {
				throw new IllegalArgumentException("Not whole frames: " + len);
			}
			int done = 0;
			while (done < len && open && !Thread.currentThread().isInterrupted()) {
				long space = bufferSize - framesIn(bufferedNanos()) * fs;
				int n = (int) Math.min(len - done, space - space % fs);
				if (n <= 0) {
					waitNanos(started ? nanosOf((len - done) / fs) : 10000000L);
					continue;
				}
				long add = nanosOf(n / fs);
				if (started) {
					endNanos = Math.max(endNanos, System.nanoTime()) + add;
				} else {
					pausedLeft += add;
				}
				frames += n / fs;
				done += n;
			}
			return done;
		}

		public synchronized void start() {
			if (!started) {
				endNanos = System.nanoTime() + pausedLeft;
				started = true;
			}
		}

		public synchronized void stop() {
			if (started) {
				pausedLeft = bufferedNanos();
				started = false;
			}
			notifyAll();
		}

		public synchronized void drain() {
			while (started && open && bufferedNanos() > 0) {
				waitNanos(bufferedNanos());
			}
		}

		public synchronized void flush() {
			pausedLeft = 0;
			endNanos = System.nanoTime();
			notifyAll();
		}

		public synchronized int available() { return (int) (bufferSize - framesIn(bufferedNanos()) * format.getFrameSize()); }
		public synchronized long getLongFramePosition() { return frames - framesIn(bufferedNanos()); }
	}

	/** Records a 440 Hz tone: frames become readable at the frame rate while started. */
	static class Capture extends StandInLine implements TargetDataLine {
		private long startNanos;
		private long captured; // frames captured before the last start

		Capture(AudioFormat format) { super(format); }

		private long capturedNow() { return started ? captured + framesIn(System.nanoTime() - startNanos) : captured; }

		public synchronized int read(byte[] b, int off, int len) {
			int fs = format.getFrameSize();
			if (len % fs != 0) {
				throw new IllegalArgumentException("Not whole frames: " + len);
			}
			int done = 0;
			while (done < len && open && !Thread.currentThread().isInterrupted()) {
				// Unread frames pile up without limit and are all delivered later, whereas a Java
				// Sound TargetDataLine loses data once its buffer overflows.
				long ready = Math.min(capturedNow() - frames, (len - done) / fs);
				if (ready <= 0) {
					if (!started) {
						break;
					}
					waitNanos(nanosOf((len - done) / fs));
					continue;
				}
				for (long i = 0; i < ready; i++, frames++) {
					double v = 0.5 * Math.sin(2 * Math.PI * 440 * frames / format.getSampleRate());
					for (int c = 0; c < format.getChannels(); c++) {
						done += sample(v, b, off + done);
					}
				}
			}
			return done;
		}

		private int sample(double v, byte[] b, int at) {
			boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
			if (format.getSampleSizeInBits() == 8) {
				b[at] = (byte) ((int) (v * 127) + (signed ? 0 : 128));
				return 1;
			}
			int s = (int) (v * 32767) + (signed ? 0 : 32768);
			b[at + (format.isBigEndian() ? 1 : 0)] = (byte) s;
			b[at + (format.isBigEndian() ? 0 : 1)] = (byte) (s >> 8);
			return 2;
		}

		public synchronized void start() {
			if (!started) {
				startNanos = System.nanoTime();
				started = true;
			}
		}

		public synchronized void stop() {
			captured = capturedNow();
			started = false;
			notifyAll();
		}

		public synchronized void drain() { }

		public synchronized void flush() {
			captured = capturedNow();
			frames = captured;
			notifyAll();
		}

		public synchronized int available() {
			return (int) Math.min(capturedNow() - frames, bufferSize / format.getFrameSize()) * format.getFrameSize();
		}

		public synchronized long getLongFramePosition() { return frames; }
	}
}
