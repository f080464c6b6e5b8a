/*
 * Tests the thread helpers: a one-thread pool that reuses threads and reports start, finish and
 * error events to a listener, early and mid-run restarts of a reusable thread, controlled and
 * metered runnables that restart, cap their repeats and stop, a thread run under a time limit, a
 * keypress waiter run in its own JVM, and a process runner that logs its output. Worker threads
 * report back through blocking queues and semaphores, which are polled with 5-second limits. Each
 * test that can block has a 20-second timeout, so a lost wake-up fails the test instead of hanging
 * it.
 */
package ca.pelvirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
		// The listener puts every event into the queue, so the loop can read the start and then
		// the finish of each run in order.
		ReusableThread first = pool.startThread(runs::incrementAndGet, (sender, event) -> events.add(event));
		for (int i = 0; i < 200; i++) {
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.StartEvent);
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ReusableThread.FinishEvent);
			if (i == 0) {
				// Only in the first round does the test wait until the first thread has parked, so
				// the next startThread must hand back that same thread. Later rounds start at once
				// and accept either the returned thread or a new one.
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
		// There are 201 runs: the first one plus one for each of the 200 loop rounds.
		assertEquals(201, runs.get());
		pool.startThread(() -> { throw new IllegalStateException("boom"); }, (sender, event) -> events.add(event));
		// The first event of the throwing body is its start and is discarded; the second must be
		// an ErrorEvent.
		events.poll(5, TimeUnit.SECONDS);
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ErrorEvent);
		pool.clear();
	}

	@Test(timeout = 20000)
	public void reusableThreadKeepsEarlyRestarts() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		ReusableThread twice = new ReusableThread(runs::incrementAndGet);
		// Two restarts are sent before the new thread has run, and both must count. If one were
		// lost, the wait for two runs would last until the timeout.
		twice.restart();
		twice.restart(); // before the new thread has run
		while (runs.get() < 2)
			Thread.sleep(1);
		twice.die();
		// entered signals that the body has begun, and goOn holds the body until the test lets it
		// go.
		Semaphore entered = new Semaphore(0), goOn = new Semaphore(0);
		ReusableThread busy = new ReusableThread(() -> {
			entered.release();
			goOn.acquireUninterruptibly();
		});
		busy.restart();
		assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
		busy.restart(); // while the body runs
		// Two permits are given: one finishes the current run, and one lets the run caused by the
		// mid-run restart finish, whose start the next tryAcquire checks.
		goOn.release(2);
		assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
		busy.die();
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
		// Waits until the thread is parked after its first run, so restart() wakes a waiting
		// runnable instead of racing the end of that run.
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		one.restart();
		assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
		// stop() must end the thread itself, which the join of up to 5 seconds checks.
		one.stop();
		t.join(5000);
		assertFalse(t.isAlive());

		AtomicInteger aborts = new AtomicInteger();
		// Because doRun always asks to repeat, the test expects exactly three runs with these
		// arguments, then at least one onRestartAbort. The zero permits left afterwards show that
		// no fourth run happened.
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

		// stop() while the body runs ends the body, in both
		Semaphore inRun = new Semaphore(0), goOn = new Semaphore(0);
		ControlledRunnableImpl busy = new ControlledRunnableImpl("busy") {
			protected void onRun() {
				inRun.release();
				goOn.acquireUninterruptibly();
			}
		};
		Thread b = new Thread(busy);
		b.start();
		assertTrue(inRun.tryAcquire(5, TimeUnit.SECONDS));
		// stop() is called while the body is blocked. After goOn is released the body returns and
		// the thread must exit.
		busy.stop();
		goOn.release();
		b.join(5000);
		assertFalse(b.isAlive());
		ControlledMeteredRunnableImpl looping = new ControlledMeteredRunnableImpl() {
			protected boolean doRun() {
				inRun.release();
				goOn.acquireUninterruptibly();
				return true;
			}
		};
		looping.start();
		assertTrue(inRun.tryAcquire(5, TimeUnit.SECONDS));
		looping.stop();
		// The second permit would let one more run pass. Because inRun stays empty for a second,
		// no run follows the stop, even though doRun returned true.
		goOn.release(2);
		assertFalse(inRun.tryAcquire(1, TimeUnit.SECONDS));
		looping.die();
	}

	@Test(timeout = 20000)
	public void timeoutThreadResultTimeoutAndError() throws Throwable {
		TimeoutThread fast = new TimeoutThread("fast") {
			protected Object doRun() {
				return "done";
			}
		};
		long start = System.currentTimeMillis();
		// The result of doRun is returned. The elapsed-time check shows the call returns when the
		// body ends and does not wait out the limit.
		assertEquals("done", fast.startAndJoinWithTimeout(5000));
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertFalse(fast.timedOut());
		TimeoutThread slow = new TimeoutThread("slow") {
			protected Object doRun() throws Exception {
				Thread.sleep(3000);
				return "late";
			}
		};
		// A 3-second body under a 300 ms limit must come back marked as timed out.
		slow.startAndJoinWithTimeout(300);
		assertTrue(slow.timedOut());
		TimeoutThread unlimited = new TimeoutThread("unlimited") {
			protected Object doRun() {
				return "done";
			}
		};
		// A limit of 0 still waits for the body and returns its result without a timeout.
		assertEquals("done", unlimited.startAndJoinWithTimeout(0));
		assertFalse(unlimited.timedOut());
	}

	/** Waits a second for Enter, as a program of its own; with an argument, then prints the next line. */
	public static class WaitForEnter {
		public static void main(String[] args) throws Exception {
			System.out.println(new HitEnterWaiter(1).waitForEnter());
			if (args.length > 0)
				System.out.println(new BufferedReader(new InputStreamReader(System.in)).readLine());
		}
	}

	@Test(timeout = 20000)
	public void hitEnterWaiterLetsTheProgramEndAfterItsWait() throws Exception {
		// The class is started in a new JVM, and no one presses Enter.
		Process p = ca.pelvirex.util.net.jini.JiniTest.java(WaitForEnter.class.getName()); // its input stays open
		try {
			// Even with its input left open, the program must end within 10 seconds after the
			// one-second wait and print "1 false".
			assertTrue("the program ends", p.waitFor(10, TimeUnit.SECONDS));
			assertEquals("1 false", new String(p.getInputStream().readAllBytes()).trim());
		} finally {
			p.destroyForcibly();
		}
		Process later = ca.pelvirex.util.net.jini.JiniTest.java(WaitForEnter.class.getName(), "read");
		try {
			// readUntil blocks until the wait has ended. The line written afterwards must reach
			// main's own readLine and be echoed, so the waiter must not have taken it.
			ProgramsTest.readUntil(later, "false");
			later.getOutputStream().write("later\n".getBytes()); // input after the wait is the program's
			later.getOutputStream().close();
			assertTrue(later.waitFor(10, TimeUnit.SECONDS));
			assertEquals("later", new String(later.getInputStream().readAllBytes()).trim());
		} finally {
			later.destroyForcibly();
		}
	}

	@Test(timeout = 20000)
	public void processManagerLogsOutputAndEnds() throws Exception {
		File log = new File(tmp.getRoot(), "out.log");
		// The shell writes two lines to standard output and one to standard error.
		ProcessManager pm = new ProcessManager(new String[] { "sh", "-c", "echo out1; echo out2; echo err1 >&2" });
		pm.setLogFile(log);
		assertEquals(0, pm.execAndWait());
		assertTrue(pm.returnedCleanly());
		String text = Files.readString(log.toPath());
		// In the log, stderr lines carry an "Error: " prefix and stdout lines carry none.
		assertTrue(text, text.contains("out1\n") && text.contains("out2\n") && text.contains("Error: err1\n"));
		ProcessManager failing = new ProcessManager(new String[] { "sh", "-c", "exit 3" });
		// The shell's exit status 3 is returned by execAndWait and kept by getExitValue.
		assertEquals(3, failing.execAndWait());
		assertEquals(Integer.valueOf(3), failing.getExitValue());
	}
}
