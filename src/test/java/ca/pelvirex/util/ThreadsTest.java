package ca.pelvirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.notify.event.ErrorEvent;

public class ThreadsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void threadPoolReusesThreadAndNotifiesListener() throws Exception {
		ThreadPool pool = new ThreadPool(1);
		LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		AtomicInteger runs = new AtomicInteger();
		ReusableThread first = pool.startThread(runs::incrementAndGet, (sender, event) -> events.add(event));
		for (int i = 0; i < 200; i++) {
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.StartEvent);
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.FinishEvent);
			if (i == 0) {
				while (first.getState() != Thread.State.WAITING) // back in the pool
					Thread.sleep(1);
			}
			// right after the end of a run: taken again at once, or a new thread if not yet returned
			ReusableThread t = pool.startThread(runs::incrementAndGet, (sender, event) -> events.add(event));
			if (i == 0)
				assertSame(first, t);
		}
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.StartEvent);
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.FinishEvent);
		assertEquals(201, runs.get());
		pool.startThread(() -> { throw new IllegalStateException("boom"); }, (sender, event) -> events.add(event));
		events.poll(5, TimeUnit.SECONDS);
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ErrorEvent);
		pool.clear();
	}

	@Test(timeout = 20000)
	public void controlledRunnablesRestartAndStop() throws Exception {
		Semaphore ran = new Semaphore(0);
		ControlledRunnableImpl one = new ControlledRunnableImpl("one") {
			protected void onRun() {
				ran.release();
			}
		};
		Thread t = new Thread(one);
		t.start();
		assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		one.restart();
		assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
		one.stop();
		t.join(5000);
		assertFalse(t.isAlive());

		AtomicInteger aborts = new AtomicInteger();
		ControlledMeteredRunnableImpl metered = new ControlledMeteredRunnableImpl(2, 60000) {
			protected boolean doRun() {
				ran.release();
				return true; // asks to run again at once
			}
			protected void onRestartAbort() {
				aborts.incrementAndGet();
			}
		};
		metered.start();
		assertTrue(ran.tryAcquire(3, 5, TimeUnit.SECONDS));
		while (aborts.get() == 0)
			Thread.sleep(1);
		assertEquals(0, ran.availablePermits());
		metered.die();
		metered.getThread().join(5000);
		assertFalse(metered.getThread().isAlive());
	}

	@Test(timeout = 20000)
	public void timeoutThreadResultTimeoutAndError() throws Throwable {
		TimeoutThread fast = new TimeoutThread("fast") {
			protected Object doRun() {
				return "done";
			}
		};
		long start = System.currentTimeMillis();
		assertEquals("done", fast.startAndJoinWithTimeout(5000));
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertFalse(fast.timedOut());
		TimeoutThread slow = new TimeoutThread("slow") {
			protected Object doRun() throws Exception {
				Thread.sleep(3000);
				return "late";
			}
		};
		slow.startAndJoinWithTimeout(300);
		assertTrue(slow.timedOut());
	}

	/** Waits a second for Enter, as a program of its own. */
	public static class WaitForEnter {
		public static void main(String[] args) {
			System.out.println(new HitEnterWaiter(1).waitForEnter());
		}
	}

	@Test(timeout = 20000)
	public void hitEnterWaiterLetsTheProgramEndAfterItsWait() throws Exception {
		Process p = ca.pelvirex.util.net.jini.JiniTest.java(WaitForEnter.class.getName()); // its input stays open
		try {
			assertTrue("the program ends", p.waitFor(10, TimeUnit.SECONDS));
			assertEquals("1 false", new String(p.getInputStream().readAllBytes()).trim());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test(timeout = 20000)
	public void processManagerLogsOutputAndEnds() throws Exception {
		File log = new File(tmp.getRoot(), "out.log");
		ProcessManager pm = new ProcessManager(new String[] { "sh", "-c", "echo out1; echo out2; echo err1 >&2" });
		pm.setLogFile(log);
		assertEquals(0, pm.execAndWait());
		assertTrue(pm.returnedCleanly());
		String text = Files.readString(log.toPath());
		assertTrue(text, text.contains("out1\n") && text.contains("out2\n") && text.contains("Error: err1\n"));
		ProcessManager failing = new ProcessManager(new String[] { "sh", "-c", "exit 3" });
		assertEquals(3, failing.execAndWait());
		assertEquals(Integer.valueOf(3), failing.getExitValue());
	}
}
