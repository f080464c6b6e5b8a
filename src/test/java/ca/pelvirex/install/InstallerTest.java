/*
 * Builds, installs and uninstalls the sample installer in child java processes under an Xvfb
 * display started once for the class. SampleInstaller first runs with -c to write
 * dist/SampleInstaller.jar; then the jar is run to extract, and again with -u to uninstall, first
 * as Linux and then with -Dsample.windows=true, where registry values go to a properties file.
 * Every child gets the temporary folder through system properties, and its output goes to out.txt,
 * which the assertions print when they fail.
 */
package ca.pelvirex.install;

import static org.junit.Assert.*;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;
import ca.pelvirex.install.windows.Registry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {
	/**
	 * The display number must match the socket name X23017 that startXvfb waits for.
	 */
	private static final String DISPLAY = ":23017";
	private static Process xvfb;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startXvfb() throws Exception {
		xvfb = new ProcessBuilder("Xvfb", DISPLAY, "-nolisten", "tcp").start();
		// Waits up to 5 seconds for the X socket to appear; the tests go on whether or not it
		// does.
		for (int i = 0; i < 50 && !new File("/tmp/.X11-unix/X23017").exists(); i++) Thread.sleep(100);
	}

	@AfterClass
	public static void stopXvfb() {
		xvfb.destroy();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Starts java with the given arguments under Xvfb; output goes to out. */
	private Process java(File cwd, File out, String... args) throws Exception {
		String cp = new File("target/test-classes").getAbsolutePath() + ":" + new File("target/classes").getAbsolutePath()
				+ ":" + read(new File("target/classpath"));
		// sample.dir roots SampleInstaller's paths, the registry property sends registry access to
		// a file, and RootDir gives the current folder.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dsample.dir=" + tmp.getRoot(), "-Dca.beq.util.win32.registry.file=" + tmp.getRoot() + "/reg.properties",
				"-DRootDir=" + new File(".").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", DISPLAY);
		// Windows code that reads SystemRoot finds it under the temporary folder.
		pb.environment().put("SystemRoot", tmp.getRoot() + "/win");
		return pb.start();
	}

	private static void waitUntil(Process p, File out, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Waits up to about 30 seconds, stopping early once done is true or the child exits, then
		// kills it in case it is still running.
		for (int i = 0; i < 300 && p.isAlive() && !done.call(); i++) Thread.sleep(100);
		p.destroy();
		assertTrue(read(out), done.call());
	}

	@Test
	public void makeInstallUninstall() throws Exception {
		File dir = tmp.getRoot(), out = new File(dir, "out.txt"), installed = new File(dir, "installed");
		// The Ant build writes app.ENV into the app folder with two lines: MAIN=Hello and
		// CLASSPATH=lib/a.jar.
		write(new File(dir, "app-src/build.xml"), "<project default='env'><target name='env'>"
				+ "<echo file='../app/app.ENV'>MAIN=Hello&#10;CLASSPATH=lib/a.jar</echo></target></project>");
		write(new File(dir, "app/data/readme.txt"), "read me");
		File jar = new File(dir, "dist/SampleInstaller.jar");
		Process p = java(dir, out, SampleInstaller.class.getName(), "-c");
		// Building the jar does not end on its own, so the test waits for the "Wrote:" line.
		waitUntil(p, out, () -> read(out).contains("Wrote: " + jar));

		// extract (Linux)
		assertEquals(read(out), 0, java(dir, out, "-jar", jar.getPath()).waitFor());
		assertEquals("read me", read(new File(installed, "data/readme.txt")));
		// install.lst lists each installed file with its full path.
		assertEquals(Arrays.asList(installed + "/app.ENV", installed + "/data/readme.txt"),
				Files.readAllLines(new File(installed, "install.lst").toPath()));
		// The launch script uses the classpath and main class from app.ENV and passes its own
		// arguments on.
		assertTrue(read(new File(installed, "app")).contains("-cp '" + installed + "/lib/a.jar' Hello \"$@\""));

		write(new File(dir, "keep.txt"), "mine");
		// Uninstalling is run from inside the installed folder.
		p = java(installed, out, "-jar", jar.getPath(), "-u");
		waitUntil(p, out, () -> !installed.exists());
		// Files beside the installed folder are left alone.
		assertTrue(new File(dir, "keep.txt").exists());

		// extract and uninstall on "Windows", with the registry stand-in
		new File(dir, "win\\system32").mkdirs();
		assertEquals(read(out), 0, java(dir, out, "-Dsample.windows=true", "-jar", jar.getPath()).waitFor());
		// The same registry file is read in this JVM, so RegistryKey sees what the child wrote.
		System.setProperty("ca.beq.util.win32.registry.file", dir + "/reg.properties");
		try {
			assertEquals(installed.getPath(), new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Sample").getValue("rootDir").toString());
			String uninstallKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Sample";
			assertTrue(Registry.keyExists(uninstallKey));
			// as the registered uninstall command is run: from elsewhere, the folder read from the registry
			p = java(dir, out, "-Dsample.windows=true", "-jar", jar.getPath(), "-u");
			waitUntil(p, out, () -> !installed.exists() && !Registry.keyExists(uninstallKey));
			// A lowercase path is checked as well, which also finds nothing once the key is
			// removed.
			assertFalse(Registry.keyExists("software\\Sample"));
		}
		finally {
			// Cleared in finally so later tests do not read this registry file.
			System.clearProperty("ca.beq.util.win32.registry.file");
		}
	}
}
