/*
 * Tests four small helpers: ErrorMaker, whose declared errors fire only once it is enabled; a
 * StatusTracker that marks statuses complete from message-bus events and logs a dump; delegators
 * that choose a delegate for each object, one of them caching the choice; and wizard steps linked
 * in both directions.
 */
package ca.pelvirex.util.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.delegate.CachingDelegator;
import ca.pelvirex.util.delegate.Delegate;
import ca.pelvirex.util.delegate.DelegateNotFoundException;
import ca.pelvirex.util.delegate.DelegatorImpl;
import ca.pelvirex.util.wizard.WizardStepImpl;

public class DebugDelegateWizardTest {

	@Test(timeout = 20000)
	public void errorMakerFiresOnlyWhenEnabled() {
		// With these arguments, the test expects the first error to fire and the second never to
		// fire once errors are enabled.
		ErrorMaker.ManufacturedError always = ErrorMaker.declareError(100);
		ErrorMaker.ManufacturedError never = ErrorMaker.declareError(0);
		assertFalse(always.occured());
		InputStream old = System.in;
		// Standard input holds a single newline only while enable() runs, and the original stream
		// is restored even if it throws.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		try {
			ErrorMaker.enable();
		} finally {
			System.setIn(old);
		}
		assertTrue(always.occured());
		assertFalse(never.occured());
		try {
			always.occur();
			assertTrue(false);
		} catch (ErrorMaker.DeliberateError e) {
			// The error's message names the class and method that called occur().
			assertTrue(e.getMessage().contains(getClass().getName() + ".errorMakerFiresOnlyWhenEnabled"));
		}
	}

	static class DoneEvent extends Event {
		Object code;

		DoneEvent(Object code) {
			this.code = code;
		}
	}

	@Test
	public void statusTrackerStampsFromBusEvents() {
		// The anonymous tracker marks complete the code carried by each DoneEvent it receives from
		// the bus.
		StatusTracker tracker = new StatusTracker() {
			public boolean onEvent(Object sender, Event event) {
				if (event instanceof DoneEvent)
					stampComplete(((DoneEvent) event).code);
				return true;
			}
		};
		tracker.addStatus("a", "first");
		tracker.addStatus("b", "second");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m"), log);
		Logger.getLogger(StatusTracker.class).addAppender(appender);
		try {
			MessageBus.notify(this, new DoneEvent("unknown"));
			// A code that was never added writes nothing to the log.
			assertEquals("", log.toString());
			MessageBus.notify(this, new DoneEvent("b"));
			MessageBus.notify(this, new DoneEvent("b"));
		} finally {
			Logger.getLogger(StatusTracker.class).removeAppender(appender);
		}
		String dump = log.toString();
		// Marking b complete twice produces exactly one dump, so the second stamp logs nothing.
		assertEquals(2, dump.split("Status at").length);
		// In the dump, the completed b comes first, starred and with its time, then the incomplete
		// a, and a line of = signs closes it.
		assertTrue(dump, dump.matches("(?s).*\\n  \\*b: completed at \\S+ - second\\n  a: incomplete - first\\n==============\\n"));
	}

	/**
	 * The registered instance only tests and copies. getInstance binds each object to a fresh copy
	 * sharing the output list, and handle adds the object's uppercase text.
	 */
	static class Upper implements Delegate {
		Object in;
		List<String> out;

		Upper(List<String> out) {
			this.out = out;
		}

		public boolean canHandle(Object o) {
			return o instanceof String;
		}

		public Delegate getInstance(Object o) {
			Upper u = new Upper(out);
			u.in = o;
			return u;
		}

		public void handle() {
			out.add(in.toString().toUpperCase());
		}
	}

	@Test
	public void delegatorsPickFirstAcceptingDelegateAndCache() throws Exception {
		List<String> out = new ArrayList<String>();
		DelegatorImpl plain = new DelegatorImpl();
		plain.addDelegate(new Upper(out));
		plain.handle("a");
		try {
			// No delegate accepts an Integer, so handle throws DelegateNotFoundException.
			plain.handle(Integer.valueOf(1));
			assertTrue(false);
		} catch (DelegateNotFoundException e) {
		}
		int[] chosen = new int[1];
		// Counts each real delegate lookup, to show when the cache answers instead.
		CachingDelegator caching = new CachingDelegator() {
			public Delegate getDelegate(Object toHandle) throws DelegateNotFoundException {
				chosen[0]++;
				return super.getDelegate(toHandle);
			}
		};
		caching.addDelegate(new Upper(out));
		caching.handle("b");
		caching.handle("b");
		caching.handle("c");
		// The plain delegator handled "a", and the caching one handled "b" twice and "c" once.
		assertEquals("[A, B, B, C]", out.toString());
		assertEquals(2, chosen[0]); // "b" looked up once, then taken from the cache
	}

	static class Step extends WizardStepImpl {
		Step(String name) {
			super(name);
		}

		public void validate() {
		}
	}

	@Test
	public void wizardStepsChain() {
		Step first = new Step("first"), second = new Step("second");
		// Each direction of the link is set on its own step, and a step with no previous step
		// returns null.
		first.setNextStep(second);
		second.setPreviousStep(first);
		assertEquals(second, first.getNextStep());
		assertEquals(first, second.getPreviousStep());
		assertEquals(null, first.getPreviousStep());
	}
}
