/*
 * Starts Apache River's reggie in a child JVM once for the class, then runs services and tools
 * against it. Services run in their own JVMs, started by java with the test's classpath, and each
 * test waits for a registration line in their output. Command-line tools run in this JVM through
 * Launcher, which captures their output or exit status. The tests cover dumping, listing and
 * stopping services, advertising RMI-bound objects, matching entries by public fields, and failing
 * when no lookup service answers.
 */
package ca.pelvirex.util.net.jini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.util.NameEntry;
import ca.pelvirex.util.net.ServiceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import test.ca.pelvirex.util.RemoteEchoer;

/** Runs against Apache River's reggie, started here on port 27010. */
public class JiniTest {

	static final String URL = "jini://localhost:27010";
	private static Process reggie;

	/** The example service of the README. */
	public static class HelloService extends JiniService {
		static { mainClass = HelloService.class; }
		public HelloService() { super("Says hello. An example Jini service."); }
		/**
		 * Registers one extra item carrying the Name "hello" and the Comment "Hello, Jini".
		 */
		protected Collection getRegisterables() {
			return List.of(new GenericJiniRegisterable(new Name("hello"), new Comment("Hello, Jini")));
		}
	}

	/** Hosts one echoer through RMI and advertises it in the lookup service. */
	public static class EchoProxyService extends RMIProxyJiniService {
		static { mainClass = EchoProxyService.class; }
		public EchoProxyService() { super("Advertises an echoer."); }
		/**
		 * The one object bound through RMI; the test finds it under its class name plus the suffix
		 * "0".
		 */
		protected Collection getRMIRegisterables() { return List.of(new PlainEchoer()); }
		protected JiniRegisterable getProxyFor(Remote remote, Name name, Comment comment) {
			return new GenericJiniRegisterable(name, comment);
		}
	}

	/** Not exported by itself: RMI.bind exports it. */
	public static class PlainEchoer implements RemoteEchoer {
		public void echo(String s) { System.out.println(s); }
	}

	/** Gives the tests Application's launcher, which returns the exit status. */
	static class Launcher extends Application {
		/**
		 * Only here to reach the protected static launch; its description is empty and run does
		 * nothing.
		 */
		Launcher() { super(""); }
		protected void run(ArgumentContext ctx) {}
		static String launchOut(Class<? extends Application> type, String... args) {
			// System.out is restored in finally, so a failed launch or a nonzero status does not
			// leave output redirected.
			PrintStream old = System.out;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out, true));
			try {
				assertEquals(0, launch(type, args));
			} finally {
				System.setOut(old);
			}
			return out.toString();
		}
		static int status(Class<? extends Application> type, String... args) {
			return launch(type, args);
		}
	}

	public static Process java(String... args) throws Exception {
		// The command is java, -cp and the test classpath, followed by the given arguments.
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		// Merging stderr into stdout lets waitForLine see messages written to either stream.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Reads output until a line contains the text; if the stream ends first, the test fails.
	 */
	static void waitForLine(Process p, String text) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			if (line.contains(text))
				return;
		}
		fail("no '" + text + "' from the process");
	}

	@BeforeClass
	public static void startReggie() throws Exception {
		// reggie.config is passed along with a property that moves unicast discovery to port
		// 27010, the port URL points at.
		reggie = java("com.sun.jini.start.ReggieStarter",
			new File("src/main/resources/ca/pelvirex/util/net/jini/reggie.config").getPath(),
			"com.sun.jini.reggie.initialUnicastDiscoveryPort=27010");
		waitForLine(reggie, "Lookup service started");
	}

	@AfterClass
	public static void stopReggie() {
		reggie.destroyForcibly();
	}

	@Test
	public void serviceIsDumpedListedAndStopped() throws Exception {
		Process service = java("-Dca.pelvirex.util.net.jini.JiniService.lookupURL=" + URL,
			HelloService.class.getName());
		try {
			// Waiting for this line means the service has registered before the tools query the
			// lookup service.
			waitForLine(service, "Registered tobject: " + HelloService.class.getName());

			String dump = Launcher.launchOut(JiniRegistrarDumper.class, "-u", URL);
			assertTrue(dump, dump.contains("Class: " + HelloService.class.getName()));
			assertTrue(dump, dump.contains("Comment(comment=Says hello.)"));
			assertTrue(dump, dump.contains("Name(name=hello)"));

			String list = Launcher.launchOut(ServiceManager.class, "-u", URL);
			assertTrue(list, list.contains("Found 1 services."));
			assertTrue(list, list.contains("0\t" + HelloService.class.getName()));
			// Giving only an index with no command is an error and yields status 1; index 1 is out
			// of range because one service is listed.
			assertEquals("a command is needed", 1, Launcher.status(ServiceManager.class, "-u", URL, "-i", "0"));
			assertEquals("no such service", 1, Launcher.status(ServiceManager.class, "-u", URL, "-i", "1", "-c", "stop"));

			// The stop command must end the service's JVM within 20 seconds with exit status 0.
			Launcher.launchOut(ServiceManager.class, "-u", URL, "-i", "0", "-c", "stop");
			assertTrue("the service process ends", service.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, service.exitValue());
			// Every registration, the registerable's too, was cancelled.
			assertEquals(1, Jini.lookupAll(URL).totalMatches);
		} finally {
			service.destroyForcibly();
		}
	}

	@Test
	public void rmiProxyServiceAdvertisesItsBoundObjectsUntilStopped() throws Exception {
		// This registry lives in the test JVM, and the service binds into it because of the
		// RMI.port property.
		Registry registry = LocateRegistry.createRegistry(27012);
		Process service = java("-Dca.pelvirex.util.net.jini.JiniService.lookupURL=" + URL,
			"-Dca.pelvirex.util.net.rmi.RMI.port=27012",
			"-Djava.security.policy=src/main/resources/ca/pelvirex/util/net/rmi/java.policy",
			EchoProxyService.class.getName());
		try {
			waitForLine(service, "Registered tobject: " + GenericJiniRegisterable.class.getName());
			String name = PlainEchoer.class.getName() + "0";
			// The advertised item carries a Name entry equal to the bound name.
			assertEquals(1, Jini.lookup(URL, null, new Entry[] { new Name(name) }).totalMatches);
			((RemoteEchoer) registry.lookup(name)).echo("advertised");
			((JiniService) Jini.lookup(URL, EchoProxyService.class).items[0].service).stop();
			assertTrue("the service process ends", service.waitFor(20, TimeUnit.SECONDS));
			assertEquals(1, Jini.lookupAll(URL).totalMatches);
			// After stopping, the service has unbound its echoer from the registry.
			assertEquals(0, registry.list().length);
		} finally {
			service.destroyForcibly().waitFor();
		}
	}

	@Test
	public void entriesMatchByTheirPublicFields() throws Exception {
		// Registers a plain string with one NameEntry under a 60000 ms lease.
		ServiceRegistration reg = Jini.register("named", List.of(new NameEntry("one")), URL, 60000);
		try {
			assertEquals("named", Jini.lookup(URL, reg.getServiceID()).service);
			// Matching uses the entry's public fields, so "one" matches and "two" does not.
			assertEquals(1, Jini.lookup(URL, null, new Entry[] { new NameEntry("one") }).totalMatches);
			assertEquals(0, Jini.lookup(URL, null, new Entry[] { new NameEntry("two") }).totalMatches);
		} finally {
			reg.getLease().cancel();
		}
		try {
			// Once the lease is cancelled, a lookup by the service ID throws
			// CriticalJiniException.
			Jini.lookup(URL, reg.getServiceID());
			fail("a cancelled service is still found");
		} catch (CriticalJiniException expected) {
		}
	}

	@Test(expected = CriticalJiniException.class)
	public void noLookupServiceIsCritical() throws Exception {
		// Nothing listens on 27011, so the lookup must throw CriticalJiniException.
		Jini.lookupAll("jini://localhost:27011");
	}
}
