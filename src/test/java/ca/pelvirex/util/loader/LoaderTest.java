/*
 * Checks two class loaders. The first test reads the bytecode of PropertyReader and defines it
 * again through a SecureClassLoader subclass, once with a manager that refuses one property and
 * once with none, and expects only the guarded copy to be refused. The second test compiles a
 * source resource into a jar and drops it three times into a folder watched by a PluginLoader.
 * Each MessageBus reload event for that jar leads to loading a fresh LoaderSpewer class.
 */
package ca.pelvirex.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.notify.MessageBus;

public class LoaderTest {

	/**
	 * Each test gets a fresh directory that is deleted afterwards; the src and ext folders and
	 * staged.jar all live there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** SecureClassLoader installed its manager for the whole JVM; later tests run without it. */
	@AfterClass
	public static void removeManager() {
		System.setSecurityManager(null);
	}

	/** Reads a property; defined again by a SecureClassLoader in the test. */
	public static class PropertyReader implements Supplier<String> {
		public String get() {
			return System.getProperty("loader.test.secret");
		}
	}

	/**
	 * Makes the protected defineClass callable, with the test's loader as parent, so a redefined
	 * class still resolves Supplier and LoaderTest through it; a null name makes defineClass take
	 * the name from the bytes.
	 */
	static class Definer extends SecureClassLoader {
		Definer(SecurityManager mgr) {
			super(LoaderTest.class.getClassLoader(), mgr);
		}

		Class<?> define(byte[] b) {
			return defineClass(null, b, 0, b.length);
		}
	}

	@Test
	public void secureClassLoadersManagerRefusesOnlyForItsClasses() throws Exception {
		System.setProperty("loader.test.secret", "42");
		// Objects only when the permission name equals the property key, which is what
		// System.getProperty checks for that key; every other check passes silently.
		SecurityManager refuseSecret = new SecurityManager() {
			public void checkPermission(Permission perm) {
				if (perm.getName().equals("loader.test.secret")) {
					throw new SecurityException("refused " + perm);
				}
			}
		};
		byte[] bytes;
		// Reading the already compiled nested class from the classpath lets the same bytecode be
		// defined a second time, giving a distinct class in another loader.
		try (InputStream in = LoaderTest.class.getResourceAsStream("LoaderTest$PropertyReader.class")) {
			bytes = in.readAllBytes();
		}
		@SuppressWarnings("unchecked")
		Supplier<String> guarded = (Supplier<String>) new Definer(refuseSecret).define(bytes).getDeclaredConstructor().newInstance();
		try {
			guarded.get();
			fail("read allowed");
		} catch (SecurityException expected) {
		}
		// the same code outside the loader, and a loader without a manager, are not checked
		assertEquals("42", new PropertyReader().get());
		// A Definer given a null manager defines the same bytes without any restriction on reading
		// the property.
		Supplier<?> open = (Supplier<?>) new Definer(null).define(bytes).getDeclaredConstructor().newInstance();
		assertEquals("42", open.get());
	}

	/**
	 * Copies LoaderSpewer.java from the classpath, compiles it with the system compiler (0 means
	 * success, so a JDK is needed), and stores the class as the jar's only entry at its root, so
	 * it loads under the plain name "LoaderSpewer".
	 */
	private File spewerJar() throws Exception {
		File src = tmp.newFolder("src");
		try (InputStream in = getClass().getResourceAsStream("/test/ca/pelvirex/util/loader/LoaderSpewer.java")) {
			Files.copy(in, new File(src, "LoaderSpewer.java").toPath());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "LoaderSpewer.java").getPath()));
		File jar = new File(src, "test.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("LoaderSpewer.class"));
			out.write(Files.readAllBytes(new File(src, "LoaderSpewer.class").toPath()));
		}
		return jar;
	}

	@Test
	public void pluginLoaderReloadsAReplacedJarOnceEachTime() throws Exception {
		File jar = spewerJar();
		File ext = tmp.newFolder("ext");
		final LinkedBlockingQueue<File> reloaded = new LinkedBlockingQueue<File>();
		PluginLoader loader = new PluginLoader(ext);
		MessageBus.subscribe((notifier, event) -> {
			if (notifier == loader && event instanceof PluginLoader.PluginReloadedEvent) {
				reloaded.add(((PluginLoader.PluginReloadedEvent) event).file);
			}
			return true;
		});
		File plugin = new File(ext, "test.jar");
		File staged = new File(tmp.getRoot(), "staged.jar");
		Class<?> last = null;
		int events = 0;
		for (int round = 0; round < 3; round++) {
			// Copying without REPLACE_EXISTING needs staged.jar to be absent; the move below
			// removes it, so every round can copy again.
			Files.copy(jar.toPath(), staged.toPath());
			// Moving a finished file over the plugin makes the watched folder see the whole jar
			// appear at once rather than a partly written one.
			Files.move(staged.toPath(), plugin.toPath(), StandardCopyOption.REPLACE_EXISTING);
			events = 0;
			// The first event may take up to 5 s, and later ones are drained with 800 ms waits;
			// the loop ends when a poll times out and returns null.
			for (File f; (f = reloaded.poll(events == 0 ? 5000 : 800, TimeUnit.MILLISECONDS)) != null;) {
				// Only events for this jar count, and only the first one in a round loads and runs
				// the class, so extra events for the same change are counted but not acted on.
				if (f.equals(plugin) && events++ == 0) {
					Class<?> spewer = loader.loadClass("LoaderSpewer");
					assertTrue(spewer.getClassLoader() instanceof URLPluginReloader);
					// Each reload must yield a new Class object; in round 0 last is still null.
					assertNotSame(last, spewer);
					spewer.getMethod("spew").invoke(null);
					last = spewer;
				}
			}
			assertTrue("no reload event for test.jar", events > 0);
		}
		// a change reaches the loader through the directory and through the jar's own watch;
		// the watches of replaced loaders are gone
		assertTrue(events + " reload events for one change", events <= 2);
	}
}
