/*
 * Tests Ant and Tester on projects written to a temporary folder. antRunsTargets writes a
 * two-target build file and runs it. The second test copies the example project from
 * examples/tester and runs Tester in its own JVM, with the temp folder as its working directory.
 * It then checks the output for the compile step and for each test's report.
 */
package ca.pelvirex.test;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first so nested paths such as hello/src/demo work.
	 */
	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void antRunsTargets() throws Exception {
		File dir = write("p/build.xml", "<project default='b'><target name='a'><touch file='a.txt'/></target>"
				+ "<target name='b' depends='a'><copy file='a.txt' tofile='b.txt'/></target></project>").getParentFile();
		// Naming target a runs only a. The no-argument call runs the default b, whose depends runs
		// a first.
		new Ant(dir).runTarget("a");
		assertTrue(new File(dir, "a.txt").exists());
		assertFalse(new File(dir, "b.txt").exists());
		new Ant(dir).runTarget();
		assertTrue(new File(dir, "b.txt").exists());
	}

	@Test
	public void testerRunsBuildThenTests() throws Exception {
		for (String f : new String[] {"etc/antTasks.list", "hello/build.xml", "hello/src/demo/Sums.java"}) {
			write(f, new String(Files.readAllBytes(new File("examples/tester/" + f).toPath())));
		}
		// a build root outside the project folder comes first; the next line still runs
		write("etc/antTasks.list", "hello/build.xml:compile:out\n" + new String(Files.readAllBytes(new File("examples/tester/etc/antTasks.list").toPath())));
		tmp.newFolder("out");
		// The classpath is the compiled classes plus the contents of target/classpath, joined with
		// ':' as on Unix.
		String cp = new File("target/classes").getAbsolutePath() + ":" + new String(Files.readAllBytes(new File("target/classpath").toPath()));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, Tester.class.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Compiling 1 source file"));
		assertTrue(out, out.contains("Running test: demo.Sums.addsUp"));
		// A test that returns failure prints "FAILED: returned failure" before its name line, and
		// one that throws prints the exception class after it.
		assertTrue(out, out.contains("FAILED: returned failure\ntest: demo.Sums.emptyIsOne"));
		assertTrue(out, out.contains("test: demo.Sums.throwsOnNull\njava.lang.NullPointerException"));
	}
}
