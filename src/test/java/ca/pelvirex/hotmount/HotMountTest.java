/*
 * Tests the mount code as root on the live /etc/fstab, which is saved before each test and written
 * back after. The first test starts HotMount as a child process with stubs/hotmount first on the
 * PATH and a temporary mtab file, then appends kernel lines to /var/log/messages and waits for its
 * output to report a mount, then an unmount after the log is rotated. The second test writes a
 * small fstab and checks parsing, lookup, appending and saving with FSTab, then parses mount lines
 * and runs a command through ExecHelper.
 */
package ca.pelvirex.hotmount;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Runs as root; /etc/fstab and /etc/fstab.old are restored after each test. */
public class HotMountTest {
	private static final File FSTAB = new File("/etc/fstab"), OLD = new File("/etc/fstab.old");
	private byte[] fstab, old;

	@Before
	public void saveFstab() throws Exception {
		// Skips every test unless run as root on a machine that has /etc/fstab.
		Assume.assumeTrue("root".equals(System.getProperty("user.name")) && FSTAB.exists());
		fstab = Files.readAllBytes(FSTAB.toPath());
		// null records that no fstab.old existed, so restoreFstab deletes whatever a test made.
		old = OLD.exists() ? Files.readAllBytes(OLD.toPath()) : null;
	}

	@After
	public void restoreFstab() throws Exception {
		// @After still runs when the assumption fails in @Before; with nothing saved there is
		// nothing to restore.
		if (fstab == null) return;
		Files.write(FSTAB.toPath(), fstab);
		if (old != null) Files.write(OLD.toPath(), old); else OLD.delete();
	}

	private static void sh(String... cmd) throws Exception {
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	private static void log(File log, String line) throws Exception {
		try (FileWriter w = new FileWriter(log, true)) { w.write(line + "\n"); }
	}

	private static void waitFor(StringBuffer out, String text) throws Exception {
		// Polls every 100 ms for at most about 30 seconds; the buffer is filled by the reader
		// thread at the same time.
		for (int i = 0; i < 300 && out.indexOf(text) < 0; i++) Thread.sleep(100);
		assertTrue("expected '" + text + "' in:\n" + out, out.indexOf(text) >= 0);
	}

	@Test
	public void mountsAttachedDiskAndUnmountsOnStop() throws Exception {
		File log = new File("/var/log/messages"), rotated = new File("/var/log/messages.hmtest"), disk = new File("/dev/sdy1"), media = new File("/media/hmtest");
		File mtab = File.createTempFile("mtab", ".txt");
		boolean newLog = log.createNewFile(), newMedia = !media.getParentFile().exists();
		long logLength = log.length();
		Process p = null;
		try {
			// A plain 1 MiB file under /dev stands in for the disk, named sdy1 so it matches the
			// [sdy] in the kernel lines below.
			try (RandomAccessFile f = new RandomAccessFile(disk, "rw")) { f.setLength(1 << 20); }
			sh("mkfs.ext2", "-q", "-F", "-L", "hmtest", disk.getPath());
			// target/classpath holds the dependency classpath that is appended to target/classes.
			String cp = "target/classes:" + new String(Files.readAllBytes(new File("target/classpath").toPath()));
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
					HotMount.class.getName(), "-v").redirectErrorStream(true);
			pb.environment().put("PATH", new File("stubs/hotmount").getAbsolutePath() + ":/usr/sbin:/sbin:" + System.getenv("PATH"));
			pb.environment().put("STANDIN_MTAB", mtab.getPath());
			p = pb.start();
			StringBuffer out = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Drains the child's output on its own thread so its pipe never fills; StringBuffer is
			// synchronized, which lets waitFor read it at the same time.
			new Thread(() -> { try { for (String l; (l = in.readLine()) != null;) out.append(l).append('\n'); } catch (Exception e) { } }).start();
			waitFor(out, "Watching log");
			// Gives the watcher a moment after it starts before the line it must react to is
			// written.
			Thread.sleep(1000);
			log(log, "Dec 12 22:50:01 host kernel: [ 1234.56] sd 6:0:0:0: [sdy] Attached SCSI disk");
			waitFor(out, "was mounted at: /media/hmtest");
			assertTrue(media.isDirectory());
			// Takes the UUID from the first "has UUID: " line of output and looks up the line
			// HotMount added to fstab.
			String uuid = new FSTab().getLineByUUID(out.toString().split("has UUID: ")[1].split("\n")[0]).toString();
			assertTrue(uuid, uuid.endsWith("\t/media/hmtest\text2\tdefaults\t0\t0"));
			assertTrue(new String(Files.readAllBytes(mtab.toPath())).startsWith("/dev/sdy1 on /media/hmtest type ext2"));
			// the log is rotated: the removal is written to a new file of the same name
			Files.move(log.toPath(), rotated.toPath());
			log(log, "Dec 12 22:51:01 host kernel: [ 1240.10] sd 6:0:0:0: [sdy] Stopping disk");
			waitFor(out, "Unmounted /media/hmtest");
			// Unmounting leaves the mtab file empty.
			assertEquals(0, mtab.length());
		}
		finally {
			if (p != null) p.destroy();
			// Puts the original log back over the new one that holds only the test's line.
			if (rotated.exists()) Files.move(rotated.toPath(), log.toPath(), StandardCopyOption.REPLACE_EXISTING);
			disk.delete();
			mtab.delete();
			media.delete();
			if (newMedia) media.getParentFile().delete();
			// A log made by the test is removed; otherwise it is cut back to its old length,
			// dropping the appended lines.
			if (newLog) log.delete();
			else try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(logLength); }
		}
	}

	@Test(timeout = 60000)
	public void fstabAndMountApi() throws Exception {
		// A comment, a blank line, a UUID line with runs of spaces and a device line with four
		// fields.
		Files.write(FSTAB.toPath(), ("# comment\n\nUUID=aaaa-1 /   ext4  rw,relatime 0 1\n"
				+ "/dev/sda2\t/home\text4\tdefaults\n").getBytes());
		FSTab tab = new FSTab();
		assertEquals("/", tab.getLineByUUID("aaaa-1").getLocation());
		assertNotNull(tab.getLineByLocation("/home"));
		// Looking up a device path by UUID finds nothing, since only UUID= lines match.
		assertNull(tab.getLineByUUID("/dev/sda2"));
		tab.addLine(FSTabLine.newUUIDLine("bbbb-2", "/media/misc-1", "vfat"));
		assertNotNull(tab.getLineByLocation("/media/misc-1"));
		tab.save();
		List<String> lines = Files.readAllLines(FSTAB.toPath());
		assertEquals("# comment", lines.get(0));
		// Index 4 follows the comment, the blank line and the two old lines, which are kept as
		// they were; the new line gets defaults and 0 0.
		assertEquals("UUID=bbbb-2\t/media/misc-1\tvfat\tdefaults\t0\t0", lines.get(4));
		// save() first keeps the previous contents in fstab.old.
		assertEquals(new String(Files.readAllBytes(OLD.toPath())), "# comment\n\nUUID=aaaa-1 /   ext4  rw,relatime 0 1\n"
				+ "/dev/sda2\t/home\text4\tdefaults\n");
		assertEquals("/media/misc-1", new FSTab().getLineByUUID("bbbb-2").getLocation());

		// The mount point is read up to " type ", so a point with a space in it is kept whole.
		MountLine m = new MountLine("/dev/sdb1 on /media/old disk type reiserfs (rw,noexec,user=nobody)");
		assertEquals("/dev/sdb1", m.device);
		assertEquals("/media/old disk", m.mountedAt);
		assertEquals("reiserfs", m.type);
		assertEquals("(rw,noexec,user=nobody)", m.options);
		try {
			// A line without " on " is rejected with a ParseException.
			new MountLine("/dev/sdb1 /media type ext2");
			fail();
		}
		catch (java.text.ParseException e) { }
		MountLine root = null;
		// Reads the live mounts, which must include the root file system.
		for (MountLine l : Mount.getMountings(false).getMountLines()) if (l.mountedAt.equals("/")) root = l;
		assertNotNull(root);
		// 200000 lines of output are expected to finish with exit code 0.
		assertEquals(0, new ExecHelper(new String[] { "seq", "200000" }).execAndWait());
	}
}
