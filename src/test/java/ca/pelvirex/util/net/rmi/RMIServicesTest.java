/*
 * Tests RMI hosting against a registry that this JVM creates in createRegistry, with the RMI.port
 * property pointing every manager and child JVM at it. Objects are bound under names that start
 * with their remote interface name, and services under their class name plus a number, so waitFor
 * polls registry.list by prefix. Some tests run services in child JVMs through JiniTest.java and
 * check that ending the process unbinds them; others run them on threads and stop them with
 * terminate or interrupt. The manager tests check that takeRemote hands out a bound object once
 * until returnRemote gives it back.
 */
package ca.pelvirex.util.net.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import test.ca.pelvirex.util.RemoteEchoApplication;
import test.ca.pelvirex.util.RemoteEchoer;
import test.ca.pelvirex.util.RemoteEchoerImpl;

/** Runs against a registry this JVM creates on port 27020. */
public class RMIServicesTest {

	static final int PORT = 27020;
	private static Registry registry;

	/** The example of the README: hosts one echoer until terminated. */
	public static class EchoService extends ServiceApplication {
		static { mainClass = EchoService.class; }
		public EchoService() { super("Hosts an echoer."); }
		/**
		 * Exporting the echoer throws a checked RemoteException, which is wrapped here because
		 * getBinds declares none.
		 */
		protected Collection getBinds() {
			try {
				return List.of(new RemoteEchoerImpl());
			} catch (java.rmi.RemoteException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Named unlike its remote interface. */
	static class Echoer extends UnicastRemoteObject implements RemoteEchoer {
		/**
		 * Exported when constructed; the test checks that its bound name starts with the
		 * RemoteEchoer interface name, not this class name.
		 */
		Echoer() throws java.rmi.RemoteException {}
		public void echo(String s) { System.out.println(s); }
	}

	static class EchoRMIService extends RMIService {
		final Collection items;
		EchoRMIService(Collection items) { super("Hosts echoers."); this.items = items; }
		protected Collection getRMIRegisterables() { return items; }
	}

	/** Hosts one echoer until its process is ended. */
	public static class EchoProcessService extends RMIService {
		static { mainClass = EchoProcessService.class; }
		public EchoProcessService() { super("Hosts an echoer."); }
		/**
		 * Reuses EchoService's binds, so both process services host the same echoer type.
		 */
		protected Collection getRMIRegisterables() { return new EchoService().getBinds(); }
	}

	@BeforeClass
	public static void createRegistry() throws Exception {
		// Set before any manager exists, so RMIFactory's manager uses this registry's port.
		System.setProperty("ca.pelvirex.util.net.rmi.RMI.port", "" + PORT);
		registry = LocateRegistry.createRegistry(PORT);
	}

	static Process java(String... args) throws Exception {
		return ca.pelvirex.util.net.jini.JiniTest.java(args);
	}

	/**
	 * Polls up to 100 times at 50 ms (5 s) until some name starting with name is present (bound
	 * true) or none is (bound false), then fails.
	 */
	static void waitFor(String name, boolean bound) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Arrays.stream(registry.list()).anyMatch(n -> n.startsWith(name)) == bound)
				return;
			Thread.sleep(50);
		}
		fail(name + (bound ? " not bound" : " still bound"));
	}

	@Test
	public void rmiTestExitsByRegistry() throws Exception {
		// The registry listens on 27020, so this child exits 0; nothing here listens on 27021, so
		// the other exits 1.
		Process up = java("-Dca.pelvirex.util.net.rmi.RMI.port=" + PORT, RMITest.class.getName());
		Process down = java("-Dca.pelvirex.util.net.rmi.RMI.port=27021", RMITest.class.getName());
		assertEquals(0, up.waitFor());
		assertEquals(1, down.waitFor());
	}

	@Test
	public void remoteEchoApplicationPrintsItsEcho() throws Exception {
		Process p = java("-Djava.security.policy=src/main/resources/ca/pelvirex/util/net/rmi/java.policy",
			RemoteEchoApplication.class.getName(), "-registryPort", "" + PORT, "-remoteName", "echoTest");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Skips output lines up to the echo line; null means the child's output ended first,
			// which the assert reports.
			while ((line = in.readLine()) != null && !line.startsWith("This is being echo'd"))
				;
			assertTrue("no echo", line != null && line.endsWith("successfully stored, retrieved and used."));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void managerHandsBackBoundObjectsByInterface() throws Exception {
		RMIManager mgr = RMIFactory.getManager();
		// bind returns the registry name, which starts with the remote interface name.
		String name = mgr.bind(new Echoer());
		try {
			assertTrue(name, name.startsWith(RemoteEchoer.class.getName()));
			Remote taken = mgr.takeRemote(RemoteEchoer.class);
			((RemoteEchoer) taken).echo("taken");
			try {
				// The only echoer is already taken, so a second take must throw NotBoundException
				// until the object is returned.
				mgr.takeRemote(RemoteEchoer.class);
				fail("taken twice");
			} catch (NotBoundException expected) {
			}
			mgr.returnRemote(taken);
			assertEquals(taken, mgr.takeRemote(RemoteEchoer.class));
			mgr.returnRemote(taken);
		} finally {
			mgr.unbind(name);
		}
	}

	/**
	 * Race: the appender reacts to the manager's "No objects" debug line after the first failed
	 * lookup and binds from another thread before the blocking wait starts; the take must still
	 * get that object within the 10 s timeout.
	 */
	@Test(timeout = 10000)
	public void blockingTakeGetsAnObjectBoundJustBeforeItWaits() throws Exception {
		RMIManager mgr = RMIFactory.getManager();
		Echoer echoer = new Echoer();
		String[] bound = new String[1];
		// Binds on another thread right after the first take failed, before the wait begins.
		AppenderSkeleton binder = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (!("" + e.getMessage()).startsWith("No objects"))
					return;
				// Log4j would hold the bind's own debug line until this append returns.
				Logger.getLogger(RMIManagerImpl.class).setLevel(Level.INFO);
				Thread t = new Thread(() -> {
					try {
						bound[0] = mgr.bind(echoer);
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
				});
				t.start();
				try {
					// Waits at most 1 s, so the logging thread cannot hang on a bind that stalls.
					t.join(1000);
				} catch (InterruptedException ex) {
				}
			}
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		Logger log = Logger.getLogger(RMIManagerImpl.class);
		Level level = log.getLevel();
		// DEBUG is needed for the "No objects" line to reach the appender; finally restores the
		// old level.
		log.setLevel(Level.DEBUG);
		log.addAppender(binder);
		try {
			mgr.returnRemote(mgr.takeRemoteWithBlock(RemoteEchoer.class));
		} finally {
			log.removeAppender(binder);
			log.setLevel(level);
			// bound[0] stays null if the appender never fired, and then there is nothing to
			// unbind.
			if (bound[0] != null)
				mgr.unbind(bound[0]);
		}
	}

	@Test
	public void serviceApplicationHostsUntilTerminated() throws Exception {
		EchoService app = new EchoService();
		Thread t = new Thread(app::run);
		t.start();
		waitFor(EchoService.class.getName(), true);
		// The service is bound as its class name plus 0 and answers getBoundNames and terminate
		// remotely.
		Service remote = (Service) registry.lookup(EchoService.class.getName() + "0");
		Collection names = remote.getBoundNames();
		assertEquals(1, names.size());
		String name = (String) names.iterator().next();
		assertTrue(name, name.startsWith(RemoteEchoer.class.getName()));
		((RemoteEchoer) registry.lookup(name)).echo("hosted");
		remote.terminate();
		t.join(5000);
		assertFalse(t.isAlive());
		// The hosted echoer's name must be gone once run has ended; the service's own name is then
		// polled for, because it may go later.
		assertFalse(Arrays.asList(registry.list()).contains(name));
		waitFor(EchoService.class.getName(), false);
	}

	@Test
	public void servicesUnbindWhenTheirProcessIsEnded() throws Exception {
		// EchoProcessService binds only the echoer, while EchoService also binds itself, so the
		// name to wait for differs.
		for (Class type : List.of(EchoProcessService.class, EchoService.class)) {
			Process p = java("-Dca.pelvirex.util.net.rmi.RMI.port=" + PORT, type.getName());
			try {
				waitFor(type == EchoService.class ? type.getName() : RemoteEchoer.class.getName(), true);
				// destroy asks for normal termination, which gives the child the chance to unbind;
				// destroyForcibly in finally only cleans up.
				p.destroy();
				assertTrue(p.waitFor(20, TimeUnit.SECONDS));
				assertFalse(Arrays.stream(registry.list()).anyMatch(n -> n.startsWith(RemoteEchoer.class.getName())
					|| n.startsWith(EchoService.class.getName())));
			} finally {
				p.destroyForcibly();
			}
		}
	}

	@Test
	public void rmiServiceBindsUntilWokenAndRefusesNothing() throws Throwable {
		EchoRMIService service = new EchoRMIService(List.of(new RemoteEchoerImpl()));
		Thread t = new Thread(service::run);
		t.start();
		waitFor(RemoteEchoer.class.getName(), true);
		// While run blocks, bindNames holds the one echoer's name.
		assertEquals(1, service.bindNames.size());
		// The interrupt wakes run, which unbinds before the thread ends.
		t.interrupt();
		t.join(5000);
		waitFor(RemoteEchoer.class.getName(), false);
		try {
			// An empty collection makes run throw instead of blocking with nothing bound.
			new EchoRMIService(List.of()).run(null);
			fail("ran with nothing to bind");
		} catch (RuntimeException expected) {
		}
	}
}
