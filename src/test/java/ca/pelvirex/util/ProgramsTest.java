/*
 * Runs each small program through its main in a separate JVM, checking exit codes, output and
 * changed files. start builds the java command. run writes stdin, closes it so the program sees
 * end of input, reads all output, then waits up to 60 s. readUntil serves programs that keep
 * running, and waitFor polls for a file a program should create. The tests expect exit code 255 on
 * bad arguments, and ports 21010 to 21014 must be free.
 */
package ca.pelvirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The small command-line programs, each started through its main in its own JVM as its user starts it. */
public class ProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Process start(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs to the end with the given stdin; returns exit code and output. */
	static Object[] run(File dir, String stdin, String... args) throws Exception {
		Process p = start(dir, args);
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		// exitValue is read only after waitFor has returned true, since it throws while the
		// process still runs.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new Object[] { p.exitValue(), out };
	}

	/** Reads the process's output until it holds text; fails if the output ends first. */
	static String readUntil(Process p, String text) throws Exception {
		StringBuilder out = new StringBuilder();
		while (out.indexOf(text) < 0) {
			int c = p.getInputStream().read();
			assertTrue(out.toString(), c >= 0);
			// Each byte becomes one char, so only ASCII text is matched reliably.
			out.append((char) c);
		}
		return out.toString();
	}

	static boolean waitFor(File f) throws InterruptedException {
		// Polls every 100 ms, up to 100 times, so about 10 s.
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(100);
		return f.exists();
	}

	@Test
	public void copyRecursiveSkipsFailingFilesAndShowsUsage() throws Exception {
		File in = tmp.newFolder("in");
		new File(in, "sub/deep").mkdirs();
		Files.writeString(new File(in, "a.txt").toPath(), "A");
		Files.writeString(new File(in, "b.txt").toPath(), "B");
		Files.writeString(new File(in, "sub/deep/c.txt").toPath(), "C");
		File out = tmp.newFolder("out");
		// a.txt must be written inside out, and the directory there makes that fail, while b.txt
		// and sub/deep/c.txt must still be copied.
		new File(out, "a.txt/blocker").mkdirs(); // a.txt can't be written
		run(tmp.getRoot(), "", "ca.pelvirex.util.Copy", "-r", in.getPath(), out.getPath());
		assertEquals("B", Files.readString(new File(out, "b.txt").toPath()));
		assertEquals("C", Files.readString(new File(out, "sub/deep/c.txt").toPath()));
		assertTrue(new File(out, "a.txt").isDirectory());
		// A single path argument gets the usage text and exit code 255.
		Object[] usage = run(tmp.getRoot(), "", "ca.pelvirex.util.Copy", in.getPath());
		assertEquals(255, usage[0]);
		assertTrue(usage[1].toString().startsWith("Use: ca.pelvirex.util.Copy [-r] <infile> <outfile>"));
	}

	static String[] sorted(String[] a) {
		// Sorts in place and returns the same array, because File.list gives no set order.
		Arrays.sort(a);
		return a;
	}

	@Test
	public void collapseFlattensAfterEnter() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "b/c").mkdirs();
		Files.writeString(new File(root, "top.txt").toPath(), "T");
		Files.writeString(new File(root, "b/x.txt").toPath(), "X");
		Files.writeString(new File(root, "b/c/y.txt").toPath(), "Y");
		// The "\n" on stdin answers the prompt. Nested files are expected to take their paths
		// joined with '-', for example b/c/y.txt becoming b-c-y.txt, and the emptied folders to
		// go.
		run(tmp.getRoot(), "\n", "ca.pelvirex.util.Collapse", root.getPath());
		assertEquals("[b-c-y.txt, b-x.txt, top.txt]", Arrays.toString(sorted(root.list())));
		assertEquals("Y", Files.readString(new File(root, "b-c-y.txt").toPath()));
	}

	@Test
	public void recursiveReplaceRewritesFilesBelowWorkingDirectory() throws Exception {
		File dir = tmp.newFolder("text");
		new File(dir, "sub").mkdirs();
		Files.writeString(new File(dir, "sub/a.txt").toPath(), "one foo\nfoo foo\nnone\n");
		Files.writeString(new File(dir, "b.txt").toPath(), "nothing\n");
		// Works below the working folder, replacing every occurrence and leaving files without foo
		// as they were; a single argument gives exit code 255.
		Object[] r = run(dir, "", "ca.pelvirex.util.text.RecursiveReplace", "foo", "bar");
		assertEquals("one bar\nbar bar\nnone\n", Files.readString(new File(dir, "sub/a.txt").toPath()));
		assertEquals("nothing\n", Files.readString(new File(dir, "b.txt").toPath()));
		assertEquals(255, run(dir, "", "ca.pelvirex.util.text.RecursiveReplace", "foo")[0]);
	}

	@Test
	public void reencoderTurnsFlacsIntoMp3s() throws Exception {
		File in = tmp.newFolder("flacs");
		// 2,000,000 bytes of 16-bit stereo is 500,000 frames, about 11.3 s at 44.1 kHz. Two.FLAC
		// checks that the extension matches in any case and that the name's case is kept.
		byte[] noise = new byte[2000000];
		new java.util.Random(1).nextBytes(noise);
		Files.write(new File(tmp.getRoot(), "raw").toPath(), noise);
		for (String name : new String[] { "one.flac", "Two.FLAC" }) {
			Process flac = new ProcessBuilder("flac", "-s", "--force-raw-format", "--endian=little", "--sign=signed",
					"--channels=2", "--bps=16", "--sample-rate=44100", "-o", new File(in, name).getPath(), "raw")
					.directory(tmp.getRoot()).inheritIO().start();
			assertEquals(0, flac.waitFor());
		}
		File out = new File(tmp.getRoot(), "mp3"), temp = tmp.newFolder("temp");
		new File(temp, "reencode").mkdir(); // the name is taken in the temp directory
		// The -D option comes before the class name, so it goes to the JVM and not to the program.
		Object[] r = run(tmp.getRoot(), "", "-Djava.io.tmpdir=" + temp, "ca.pelvirex.util.Reencoder", "-d", in.getPath(), "-o", out.getPath());
		assertTrue(r[1].toString(), r[1].toString().contains("Reencoding 2 flacs"));
		for (String name : new String[] { "one.mp3", "Two.mp3" }) {
			byte[] mp3 = Files.readAllBytes(new File(out, name).toPath());
			assertTrue(mp3.length > 10000 && (mp3[0] & 0xff) == 0xff); // an MPEG frame header
		}
	}

	@Test
	public void fsFullCheckerExitCodes() throws Exception {
		// Input is df output with 6 columns. 90% exits 0 and 95% exits 1, so the limit lies above
		// 90 and at or below 95. A short line is reported and skipped, and a non-numeric capacity
		// exits 254.
		String head = "Filesystem 1024-blocks Used Available Capacity Mounted on\n";
		Object[] ok = run(tmp.getRoot(), head + "/dev/a 100 90 10 90% /\n", "FSFullChecker");
		assertEquals(0, ok[0]);
		assertTrue(ok[1].toString().contains("/dev/a is ok at 90% full."));
		Object[] full = run(tmp.getRoot(), head + "/dev/a 100 10 90 10% /\nbad line\n/dev/b 100 95 5 95% /data\n", "FSFullChecker");
		assertEquals(1, full[0]);
		assertTrue(full[1].toString().contains("/dev/b is 95% full!") && full[1].toString().contains("Expected 6 cols."));
		assertEquals(254, run(tmp.getRoot(), head + "/dev/a 100 95 5 x% /\n", "FSFullChecker")[0]);
	}

	@Test
	public void restartersRunCommandOnlyWhenServerIsDown() throws Exception {
		// Port 21010 answers HTTP, and 21014 accepts connections but never replies. Nothing
		// listens on 21011 or 21012. The down, silent and socket cases must run their commands. up
		// must not be created until the server stops, and then it must appear. The finally stops
		// every process and socket even when an assertion fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 21010), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		ServerSocket silent = new ServerSocket(21014); // takes connections, never answers
		File up = new File(tmp.getRoot(), "up"), down = new File(tmp.getRoot(), "down"), sock = new File(tmp.getRoot(), "sock");
		File mute = new File(tmp.getRoot(), "mute");
		Process httpMute = start(tmp.getRoot(), "HttpRestarter", "localhost:21014", "1", "touch", mute.getPath());
		Process httpUp = start(tmp.getRoot(), "HttpRestarter", "localhost:21010", "1", "touch", up.getPath());
		Process httpDown = start(tmp.getRoot(), "HttpRestarter", "localhost:21011", "1", "touch", down.getPath());
		Process sockDown = start(tmp.getRoot(), "SocketRestarter", "localhost:21012", "1", "touch", sock.getPath());
		try {
			assertTrue(waitFor(down));
			assertTrue(waitFor(sock));
			assertTrue(waitFor(mute));
			assertFalse(up.exists());
			server.stop(0);
			assertTrue(waitFor(up));
		} finally {
			httpUp.destroy();
			httpDown.destroy();
			sockDown.destroy();
			httpMute.destroy();
			silent.close();
			server.stop(0);
		}
		// Called with only the address, SocketRestarter should exit with 255.
		assertEquals(255, run(tmp.getRoot(), "", "SocketRestarter", "localhost:1")[0]);
	}

	@Test
	public void urlHitterPrintsLines() throws Exception {
		File page = tmp.newFile("page.txt");
		Files.writeString(page.toPath(), "first\nsecond\n");
		// A file: URL is read line by line, and the exact output is checked, including the
		// "Connecting..." prefix.
		String out = run(tmp.getRoot(), "", "ca.pelvirex.util.net.URLHitter", page.toURI().toString())[1].toString();
		assertEquals("Connecting...Connected.\nRead: first\nRead: second\n", out);
	}

	@Test(timeout = 30000)
	public void headerDumperPrintsRawRequest() throws Exception {
		Process p = start(tmp.getRoot(), "test.ca.pelvirex.util.HeaderDumper", "-p", "21013");
		try {
			Socket s = null;
			// Tries to connect up to 100 times, 100 ms apart, while the new JVM starts listening.
			for (int i = 0; s == null && i < 100; i++) {
				try {
					s = new Socket("localhost", 21013);
				} catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
			s.getOutputStream().write("GET /x HTTP/1.0\r\nX-Probe: 42\r\n\r\n".getBytes());
			s.close();
			assertTrue(readUntil(p, "X-Probe: 42").contains("GET /x HTTP/1.0"));
		} finally {
			p.destroy();
		}
	}

	@Test(timeout = 30000)
	public void processTesterListsRootAndInputListenerSeesLines() throws Exception {
		String out = run(tmp.getRoot(), "", "test.ca.pelvirex.util.ProcessTester")[1].toString();
		// The command line is expected first, then the ls listing of /, which includes bin.
		assertTrue(out, out.startsWith("ls -lah /\n") && out.contains(" bin"));
		Process p = start(tmp.getRoot(), "test.ca.pelvirex.util.InputListener");
		try {
			String line = "probe " + System.nanoTime();
			// The 1.5 s pause lets the listener start before the line is appended to /tmp/input.
			// The nanoTime suffix stops older lines in that shared file from matching.
			Thread.sleep(1500);
			Files.writeString(new File("/tmp/input").toPath(), line + "\n", java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
			readUntil(p, "Log line add detected: " + line);
		} finally {
			p.destroy();
		}
	}
}
