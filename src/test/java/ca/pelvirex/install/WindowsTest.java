/*
 * Uses the Windows installer classes on any platform, with registry reads and writes sent to a
 * properties file in a temporary folder set per test. It installs and removes a service, reads a
 * missing value, registers a file handler and writes a Janel launch descriptor.
 */
package ca.pelvirex.install;

import static org.junit.Assert.*;

import ca.beq.util.win32.registry.RegistryException;
import ca.pelvirex.install.windows.JanelLaunchDescriptor;
import ca.pelvirex.install.windows.Registry;
import ca.pelvirex.install.windows.Service;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void registryFile() {
		// Set before each test so every registry call in it uses a fresh file.
		System.setProperty("ca.beq.util.win32.registry.file", tmp.getRoot() + "/reg.properties");
	}

	@After
	public void clear() {
		System.clearProperty("ca.beq.util.win32.registry.file");
	}

	@Test
	public void serviceAndRegistry() throws Exception {
		Service svc = new Service("demo", "Demo service", "C:\\demo\\demo.exe");
		assertFalse(svc.isInstalled());
		svc.install();
		assertTrue(svc.isInstalled());
		// The key is read with a different case than it was made with, and the start value is 3.
		assertEquals("3", Registry.getRegistryKey("system\\currentcontrolset\\services\\DEMO").getValue("start").toString());
		svc.uninstall();
		assertFalse(svc.isInstalled());
		// Removing the service leaves its parent keys in place.
		assertTrue(Registry.keyExists("SYSTEM\\CurrentControlSet"));
		try {
			// Reading a value that is not there throws RegistryException.
			Registry.getRegistryKey("software\\x").getValue("missing");
			fail();
		}
		catch (RegistryException e) { }
		Registry.registerFileHandler(new File("C:\\demo\\demo.exe"), new String[] {"demo"});
		assertTrue(Registry.keyExists("Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts"));

		JanelLaunchDescriptor d = new JanelLaunchDescriptor("a.Main");
		d.classpath = "lib\\a.jar";
		d.arguments = new String[] {"-x", "1"};
		File lap = tmp.newFile("a.lap");
		d.write(lap);
		// One line for the main class, one for the classpath and one for each argument, in that
		// order.
		assertEquals("janel.main.class=a.Main\n-Djava.class.path=lib\\a.jar\njanel.main.argument=-x\njanel.main.argument=1\n",
				new String(Files.readAllBytes(lap.toPath())));
	}
}
