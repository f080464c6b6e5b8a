/*
 * Compiles a Greeter class at run time into two folders: one read by an ordinary URLClassLoader,
 * the other watched by ClassReloader through its monitorURLs property. The test wraps the app's
 * class and checks that the wrapper comes from the reloader. It then recompiles the watched copy
 * twice and waits for the registered callback to deliver each new version.
 */
package ca.pelvirex.util.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassReloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();

	/** Compiles a demo.Greeter whose get() returns the version into dir. */
	private void compile(String version, File dir) throws Exception {
		File src = new File(tmp.newFolder(), "Greeter.java");
		Files.write(src.toPath(), ("package demo; public class Greeter implements Runnable, java.util.function.Supplier<String> {"
				+ " public void run() {} public String get() { return \"" + version + "\"; } }").getBytes());
		File out = tmp.newFolder();
		// javac.run returns 0 when compilation succeeds.
		assertEquals(0, javac.run(null, null, null, "-d", out.getPath(), src.getPath()));
		new File(dir, "demo").mkdirs();
		// rewritten in place, as javac does
		Files.write(new File(dir, "demo/Greeter.class").toPath(), Files.readAllBytes(new File(out, "demo/Greeter.class").toPath()));
	}

	@Test
	public void wrappedRunnableComesFromTheReloaderAndEachChangeIsRedefined() throws Exception {
		File appClasses = tmp.newFolder("app");
		File watched = tmp.newFolder("build");
		compile("v1", appClasses);
		compile("v1", watched);
		System.setProperty("ca.pelvirex.util.reloader.ClassReloader.monitorURLs", watched.toURI().toURL().toString());
		ClassLoader app = new URLClassLoader(new URL[] { appClasses.toURI().toURL() });

		Runnable wrapped = ClassReloader.wrapRunnable(app.loadClass("demo.Greeter"), app);
		ClassReloader reloader = ClassReloader.getInstance();
		// The wrapper is defined by the reloader, not by app, even though the class was loaded
		// from app.
		assertSame(reloader, wrapped.getClass().getClassLoader());
		assertEquals("v1", ((Supplier<?>) wrapped).get());

		final LinkedBlockingQueue<Class> reloaded = new LinkedBlockingQueue<Class>();
		reloader.registerReloadable(changed -> reloaded.add(changed), wrapped.getClass());
		// Gives the watcher time to start before the first change.
		Thread.sleep(300);
		for (String version : new String[] { "v2", "v3" }) {
			compile(version, watched);
			Class changed;
			// A single write may trigger more than one callback, so this polls, up to 10 s each
			// time, until a delivered class returns the expected version.
			do {
				changed = reloaded.poll(10, TimeUnit.SECONDS);
				assertNotNull("no reload for " + version, changed);
			} while (!version.equals(((Supplier<?>) changed.getDeclaredConstructor().newInstance()).get()));
			assertEquals(version, ((Supplier<?>) reloader.loadClass("demo.Greeter").getDeclaredConstructor().newInstance()).get());
			// Each reload comes from a fresh child loader of the reloader, while loadClass on the
			// reloader itself also returns the newest version.
			assertTrue(changed.getClassLoader() != reloader && changed.getClassLoader().getParent() == reloader);
		}
	}
}
