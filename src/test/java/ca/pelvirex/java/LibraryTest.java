/*
 * Tests several library pieces on their own: configuration entries read from system properties,
 * SimpleRunner's exit code and captured output, FileMonitor events for a folder and a single file,
 * notifiers and MessageBus delivering in order before returning, and PoolImpl handing back
 * returned objects.
 */
package ca.pelvirex.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.run.SimpleRunner;

public class LibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configEntriesReadSystemPropertiesByKey() {
		IntegerConfigurationEntry port = new IntegerConfigurationEntry("port", 7070, "Port");
		// The key is the creating class's full name, a dot and the entry name.
		assertEquals("ca.pelvirex.java.LibraryTest.port", port.toString());
		assertEquals(Integer.valueOf(7070), port.getIntValue());
		// A system property under that key overrides the default of 7070.
		System.setProperty(port.toString(), "8080");
		assertEquals(Integer.valueOf(8080), port.getIntValue());
		// An empty value gives no values at all.
		assertTrue(new StringConfigurationEntry("plugins", "", "none").getStringValues().isEmpty());
		FileConfigurationEntry dir = new FileConfigurationEntry("dir", "{$RootDir}images/", "Images");
		System.setProperty("RootDir", "/opt/app");
		// {$RootDir} is replaced with the RootDir property, so the value becomes /opt/app/images.
		assertEquals(new File("/opt/app/images"), dir.getFileValue());
		System.clearProperty("RootDir");
		// Without RootDir, the path is taken from the current working folder.
		assertEquals(new File(System.getProperty("user.dir"), "images"), dir.getFileValue());
	}

	@Test
	public void simpleRunnerExitCodeAndCapture() throws Exception {
		List<String> parsed = new ArrayList<String>();
		SimpleRunner runner = new SimpleRunner(new String[] { "sh", "-c", "echo hello; exit 3" }) {
			// The captured output is passed here once the command ends.
			protected void parseCaptured(String captured) {
				parsed.add(captured);
			}
		};
		assertEquals(3, runner.exec());
		assertEquals("hello\n", runner.getCapturedOutput());
		assertEquals(runner.getCapturedOutput(), parsed.get(0));
		try {
			// A nonzero exit makes execAssert throw an IOException whose message includes the
			// output.
			runner.execAssert();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("hello"));
		}
		new SimpleRunner(new String[] { "true" }).execAssert();
	}

	@Test
	public void fileMonitorSendsCreateAndChangeEvents() throws Exception {
		LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		File dir = tmp.newFolder("watched");
		File file = tmp.newFile("single.txt");
		// One monitor watches the folder for new files; the other watches the single file for
		// changes.
		FileMonitor.createFor((n, e) -> events.add(e), dir);
		FileMonitor.createFor((n, e) -> events.add(e), file);
		Files.write(new File(dir, "new.jar").toPath(), new byte[1]);
		Files.write(file.toPath(), new byte[2]);
		boolean created = false, changed = false;
		// Stops once both events are seen, or when 20 seconds pass with no new event.
		for (Event e; (!created || !changed) && (e = events.poll(20, TimeUnit.SECONDS)) != null;) {
			if (e instanceof FileMonitor.FileCreateEvent) {
				created |= ((FileMonitor.FileCreateEvent) e).created.equals("new.jar") && ((FileMonitor.FileCreateEvent) e).within.equals(dir);
			} else {
				changed |= ((FileMonitor.FileChangeEvent) e).changed.equals(file);
			}
		}
		assertTrue(created && changed);
	}

	@Test
	public void notifiersDeliverToEveryListenerBeforeReturning() {
		List<String> seen = new ArrayList<String>();
		NotifierImpl notifier = new NotifierImpl((n, e) -> seen.add("first " + e));
		notifier.addListener((n, e) -> seen.add("second " + e));
		notifier.notify(new Event("ping"));
		// Listeners are called in the order added, and both run before notify returns.
		assertEquals(List.of("first ping", "second ping"), seen);
		Object sender = new Object();
		MessageBus.subscribe((n, e) -> seen.add(n == sender ? "bus " + e : "wrong sender"));
		MessageBus.notify(sender, new Event("pong"));
		// The bus passes the sender to its subscriber; index 2 comes after the two earlier
		// entries.
		assertEquals("bus pong", seen.get(2));
	}

	@Test
	public void poolReusesReturnedInstances() throws Exception {
		List<Object> made = new ArrayList<Object>();
		PoolImpl pool = new PoolImpl(1) {
			protected Object newInstance() {
				Object o = new Object();
				made.add(o);
				return o;
			}
		};
		Object first = pool.takeInstance();
		assertSame(made.get(0), first);
		Object second = pool.takeInstance();
		// While the first object is taken out, another take creates a new one.
		assertNotSame(first, second);
		pool.returnInstance(first);
		// The returned object is handed out again instead of a new one.
		assertSame(first, pool.takeInstanceQuiet());
		// Only two objects are ever created.
		assertEquals(2, made.size());
	}
}
