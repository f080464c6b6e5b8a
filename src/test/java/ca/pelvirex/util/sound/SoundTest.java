/*
 * Checks JavaSoundPlayer's timing and events on a generated half-second WAV, and JavaSoundRecorder
 * on a one-second recording. play starts the player, may pause or stop it 100 ms in, and waits on
 * a latch that FinishedPlayingEvent releases, while events collects the event class names. Timings
 * are checked as ranges because playback runs on the player's own thread.
 */
package ca.pelvirex.util.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

public class SoundTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> events = new ArrayList<String>();

	/** Plays half a second of sound, doing action 100 ms in; returns the ms until the end. */
	private long play(File wav, String action) throws Exception {
		// Cleared so that events holds only this run's names.
		events.clear();
		JavaSoundPlayer player = new JavaSoundPlayer(wav);
		final CountDownLatch finished = new CountDownLatch(1);
		player.addListener(new Listener() {
			public boolean onEvent(Object notifier, Event event) {
				events.add(event.getClass().getSimpleName());
				if (event instanceof PlayerImpl.FinishedPlayingEvent) {
					finished.countDown();
				}
				return true;
			}
		});
		long t0 = System.nanoTime();
		player.start();
		Thread.sleep(100);
		// pause toggles: the first call pauses, isPlaying stays true while paused, and the second
		// call resumes.
		if (action.equals("pause")) {
			player.pause();
			Thread.sleep(500);
			assertTrue(player.isPlaying());
			player.pause();
		} else if (action.equals("stop")) {
			player.stop();
		}
		// Waits at most 5 s; a missing FinishedPlayingEvent then shows up in the timing and event
		// asserts.
		finished.await(5, TimeUnit.SECONDS);
		return (System.nanoTime() - t0) / 1000000;
	}

	@Test
	public void playerPlaysForTheSoundsLengthPausesStopsAndReportsErrors() throws Exception {
		File wav = tmp.newFile("half.wav");
		AudioFormat fmt = new AudioFormat(22050f, 16, 2, true, false);
		// 11025 frames of 4 bytes each (16-bit stereo) take 44100 = 22050 * 2 bytes of silence,
		// which is half a second at 22050 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050 * 2]), fmt, 11025),
				AudioFileFormat.Type.WAVE, wav);
		long ms = play(wav, "");
		assertTrue(ms + " ms", ms >= 480 && ms < 1000);
		assertEquals("[StartedPlayingEvent, FinishedPlayingEvent]", events.toString());
		ms = play(wav, "pause");
		// 100 ms played, 500 ms paused and about 400 ms left make roughly 1000 ms, above 850.
		assertTrue(ms + " ms", ms >= 850);
		ms = play(wav, "stop");
		assertTrue(ms + " ms", ms < 400);
		// A missing file still gives StartedPlayingEvent and FinishedPlayingEvent, with an
		// ErrorEvent between them.
		play(new File(tmp.getRoot(), "missing.wav"), "");
		assertEquals("[StartedPlayingEvent, ErrorEvent, FinishedPlayingEvent]", events.toString());
	}

	@Test
	public void recorderWritesAWavOfTheSetLength() throws Exception {
		JavaSoundRecorder recorder = new JavaSoundRecorder();
		File out = new File(tmp.getRoot(), "rec.wav");
		recorder.setDestination(out);
		// The timeout of 1 is checked below as one second of 44100 Hz frames.
		recorder.setTimeout(1);
		final List<String> calls = new ArrayList<String>();
		recorder.setListener(new RecorderListener() {
			public void onStartRecording(Recorder r, File file) {
				calls.add("start " + file.getName());
			}

			public void onEndRecording(Recorder r, File file) {
				calls.add("end " + file.getName());
			}
		});
		recorder.startAndWait();
		assertEquals("[start rec.wav, end rec.wav]", calls.toString());
		AudioInputStream in = AudioSystem.getAudioInputStream(out);
		assertEquals(new AudioFormat(44100f, 16, 2, true, false).toString(), in.getFormat().toString());
		// One second is 44100 frames, allowed to be off by a tenth either way.
		assertEquals(44100, in.getFrameLength(), 44100 / 10);
		assertTrue(in.read(new byte[4000]) == 4000);
	}
}
