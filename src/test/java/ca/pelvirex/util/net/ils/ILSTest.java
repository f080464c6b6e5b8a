/*
 * Starts a slapd directory on port 26389 through a shell script and runs ILS.test against it.
 * While it runs, a temporary appender on ILS's log4j logger collects every message. Exactly two
 * messages are expected, one for alice and one for bob, in either order.
 */
package ca.pelvirex.util.net.ils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** ILS.test lists the RTPerson entries of a slapd directory on localhost. */
public class ILSTest {

	@Test
	public void listsTheRTPersonEntries() throws Exception {
		// .ci/run starts it; the script does nothing when the directory already answers
		Process p = new ProcessBuilder("sh", "src/test/resources/ils/start-slapd.sh", "26389").inheritIO().start();
		// A nonzero exit from the start script fails the test before any lookup.
		assertEquals(0, p.waitFor());

		List<String> logged = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				logged.add(String.valueOf(e.getMessage()));
			}
			public void close() { }
			public boolean requiresLayout() { return false; }
		};
		// Removing the appender in finally keeps later logging from landing in this list even when
		// ILS.test throws.
		Logger.getLogger(ILS.class.getName()).addAppender(appender);
		try {
			ILS.test("localhost", 26389);
		} finally {
			Logger.getLogger(ILS.class.getName()).removeAppender(appender);
		}
		assertEquals(logged.toString(), 2, logged.size());
		// The alice entry may be in either message, since the order of the results is not fixed.
		assertTrue(logged.toString(), logged.get(0).startsWith("got: cn=alice,o=ils") || logged.get(1).startsWith("got: cn=alice,o=ils"));
		assertTrue(logged.toString(), logged.toString().contains("got: cn=bob,o=ils"));
	}
}
