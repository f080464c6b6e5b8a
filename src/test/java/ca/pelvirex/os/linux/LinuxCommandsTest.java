/*
 * Runs the Linux command wrappers against the real system and temporary files: mount, ls, df,
 * diff, whois, the passwd and group files, and three media programs named through system
 * properties. run executes a command with SimpleRunner, whose execAssert fails on error, and
 * returns the captured output. The tests compare each wrapper's parsed result with what the system
 * reports, so they need these tools. The mount test also needs rights to mount, and the ls test
 * expects root to own the new folder.
 */
package ca.pelvirex.os.linux;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.helpers.mplayer.VideoLength;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.os.DiskSpace;
import whois.WhoisServer;

public class LinuxCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String run(String... cmd) throws Exception {
	SimpleRunner r = new SimpleRunner(cmd);
	r.execAssert();
	return r.getCapturedOutput();
    }

    @Test
    public void mountRunsMountWithTypeOnce() throws Exception {
	File mp = tmp.newFolder("mp");
	// tmpfs ignores the source path, and findmnt confirms the type. The finally unmounts even when
	// the check fails, so the folder rule can still delete mp.
	Mount mount = new Mount(new File(tmp.getRoot(), "scratch"), mp);
	mount.setType("tmpfs");
	assertEquals(0, mount.exec());
	try {
	    assertTrue(run("findmnt", "-n", "-o", "FSTYPE", mp.getPath()).trim().equals("tmpfs"));
	} finally {
	    run("umount", mp.getPath());
	}
    }

    @Test
    public void lsParsesRealListing() throws Exception {
	File dir = tmp.newFolder("ls");
	try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big file.bin"), "rw")) {
	    // 3L << 30 is 3 GiB, above the int range, so size must be parsed as a long; setLength
	    // makes the file without writing its data.
	    big.setLength(3L << 30);
	}
	new File(dir, "sub").mkdir();
	Path script = Files.write(new File(dir, "run.sh").toPath(), "x".getBytes());
	script.toFile().setExecutable(true, false);
	Files.createSymbolicLink(new File(dir, "link").toPath(), script);
	Map<String, LS.ListingEntry> byName = new HashMap<String, LS.ListingEntry>();
	for (LS.ListingEntry e : new LS(dir).getEntries()) {
	    byName.put(e.name, e);
	}
	// The names must equal dir.list() plus . and .., so "big file.bin" stays whole despite its
	// space, and the symlink is named just "link".
	Set<String> expected = new HashSet<String>(Arrays.asList(dir.list()));
	expected.addAll(Arrays.asList(".", ".."));
	assertEquals(expected, byName.keySet());
	assertEquals(3L << 30, byName.get("big file.bin").size);
	// perms holds the octal mode as decimal digits. A new file under the usual umask 022 is 644,
	// and execute for all makes it 755.
	assertEquals(755, byName.get("run.sh").perms);
	// Times are compared in whole minutes, the precision the listing gives.
	assertEquals(script.toFile().lastModified() / 60000, byName.get("run.sh").modTime / 60000);
	assertEquals("root", byName.get("sub").user);
    }

    @Test
    public void freeSpaceEqualsDf() throws Exception {
	DiskSpace space = DiskSpace.getFreeSpace(tmp.getRoot());
	String[] df = run("df", "-k", "--output=size,avail", tmp.getRoot().getPath()).split("\n")[1].trim()
		.split("\\s+");
	assertEquals(Long.parseLong(df[0]), space.size);
	assertEquals(Long.parseLong(df[1]), space.avail, 10240);
    }

    @Test
    public void diffGivesUnifiedDiff() throws Exception {
	File one = tmp.newFile("one"), two = tmp.newFile("two");
	Files.write(one.toPath(), "a\nb\n".getBytes());
	Files.write(two.toPath(), "a\nc\n".getBytes());
	String result = new Diff(one, two).getResult();
	assertTrue(result, result.contains("\n-b\n+c\n"));
    }

    @Test
    public void whoisReadsExpiryOfBothFormats() throws Exception {
	File data = tmp.newFolder("whois");
	Files.write(new File(data, "pelvirex.test").toPath(),
		"Domain Name: PELVIREX.TEST\nExpiration Date: 05-mar-2031 10:20:30 UTC\n".getBytes());
	Files.write(new File(data, "pelvirex-ca.test").toPath(),
		"Status:  EXIST\nRenewal-Date:  2029/11/02\n".getBytes());
	// A local WhoisServer on port 22043 serves files from data by name. It covers both formats:
	// "Expiration Date" with time and zone, and a date-only "Renewal-Date". An unknown name gives
	// a null expiry, and the finally closes the server.
	WhoisServer server = new WhoisServer(22043, data);
	new Thread(server).start();
	try {
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	    assertEquals(fmt.parse("2031-03-05 10:20:30 UTC"), new Whois("pelvirex.test").expiry);
	    assertEquals(new SimpleDateFormat("yyyy/MM/dd").parse("2029/11/02"), new Whois("pelvirex-ca.test").expiry);
	    assertNull(new Whois("unknown.test").expiry);
	} finally {
	    server.close();
	}
    }

    @Test
    public void passwdAndGroupReadAndReload() throws Exception {
	// The no-argument constructors read the system files, where root has user and group id 0.
	assertEquals("root", new Passwd().getNameForID(0));
	assertEquals(0, new Group().getGroupID("root"));
	File pw = tmp.newFile("passwd"), gr = tmp.newFile("group");
	Files.write(pw.toPath(), "ann:x:1001:1002:Ann,Room 1:/home/ann:/bin/sh\n".getBytes());
	Files.write(gr.toPath(), "staff:x:1002:ann,bob\nfiles:x:1003:\n".getBytes());
	Passwd passwd = new Passwd(pw);
	Group group = new Group(gr);
	assertEquals(1001, passwd.getUserID("ann"));
	assertEquals(1002, passwd.getGroupID("ann"));
	assertArrayEquals(new String[] { "ann", "bob" }, group.getMembers("staff"));
	// A group line with nothing after the last colon gives an empty array, not null.
	assertEquals(0, group.getMembers("files").length);
	try {
	    passwd.getUserID("bob");
	    fail();
	} catch (NoSuchUserException expected) {
	}
	// The sleep gives the rewritten files a later modification time. The loop then polls for up to
	// 10 s, swallowing lookup errors, until both objects see the new contents.
	Thread.sleep(100);
	Files.write(pw.toPath(), "bob:x:1005:1003::/home/bob:/bin/sh\n".getBytes());
	Files.write(gr.toPath(), "movies:x:1004:bob\n".getBytes());
	long end = System.currentTimeMillis() + 10000;
	while (System.currentTimeMillis() < end) {
	    try {
		if (passwd.getUserID("bob") == 1005 && group.getGroupID("movies") == 1004) {
		    break;
		}
	    } catch (Exception notYet) {
	    }
	    Thread.sleep(100);
	}
	assertEquals("bob", passwd.getNameForID(1005));
	assertEquals("movies", group.getNameForID(1004));
	// After the reload the old entries are gone, so staff is no longer found.
	try {
	    group.getGroupID("staff");
	    fail();
	} catch (NoSuchGroupException expected) {
	}
    }

    @Test
    public void standInProgramsRunFromTheirConfigEntries() throws Exception {
	for (String name : new String[] { "avimerge", "irsend", "gorecord" }) {
	    // The property key is the package, the class and the program name. irsend maps to IRSend,
	    // and the others only capitalize their first letter, for example gorecord to Gorecord.
	    String cls = name.equals("irsend") ? "IRSend" : name.substring(0, 1).toUpperCase() + name.substring(1);
	    System.setProperty("ca.pelvirex.os.linux." + cls + "." + name, new File("stubs/media/" + name).getAbsolutePath());
	}
	List<String> parts = new ArrayList<String>();
	for (int i = 0; i < 2; i++) {
	    File part = new File(tmp.getRoot(), "part" + i + ".avi");
	    // Two 1-second recordings on channel 3; once merged they should last about 2 s, within
	    // 0.2.
	    Gorecord rec = new Gorecord(part, 1);
	    rec.format = "mpeg4";
	    rec.width = 160;
	    rec.height = 120;
	    rec.channel = 3;
	    assertEquals(0, rec.exec());
	    assertTrue(rec.getCapturedOutput().contains("tuned to ntsc-cable:3"));
	    parts.add(part.getPath());
	}
	File joined = new File(tmp.getRoot(), "joined.avi");
	assertEquals(0, new Avimerge(parts, joined).exec());
	assertEquals(2.0, new VideoLength(joined).getLength(), 0.2);

	IRSend ir = new IRSend(IRSend.DIRECTIVE.SEND_ONCE, "tv", new String[] { "power", "ch_up" });
	assertEquals(0, ir.exec());
	// IRSend is expected to print one line per button, each with the directive and the remote
	// name.
	assertEquals("irsend: SEND_ONCE tv power\nirsend: SEND_ONCE tv ch_up\n", ir.getCapturedOutput());
    }
}
