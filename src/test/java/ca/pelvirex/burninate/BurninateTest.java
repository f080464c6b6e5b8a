/*
 * Runs the Burninator and OldBurninator main classes as child java processes on sparse files in a
 * temporary folder, with the stubs/dvd tools first on the PATH, and checks their output, the
 * offline folder and its index. burn() drives each run: it answers every blank-disc prompt with
 * Enter and asserts the exit code held in the exit field. The pre field puts commands such as env
 * or setpriv in front of java. The last tests call NameChunker and DirSummary directly to check
 * how files are grouped into discs of a given size.
 */
package ca.pelvirex.burninate;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Burning through the stand-in drive of stubs/dvd, and the splitting rules. */
public class BurninateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A decimal megabyte, so 30 * M is 30,000,000 bytes; tests that need binary megabytes use
     * 1048576 instead.
     */
    static final long M = 1000000;
    /** Run before java (e.g. env, setpriv); the exit the run must end with; the run itself. */
    String[] pre = {};
    /**
     * Expected exit code of the next burn(); a test sets it before a run that is meant to fail.
     */
    int exit = 0;
    Process p;

    @After
    public void end() {
	// Kills a child that is still running after a failed assertion or a timeout.
	if (p != null) p.destroyForcibly();
    }

    /** A growisofs first on the PATH that prints much to standard output, then burns. */
    String[] chattyBurner() throws Exception {
	// newFolder throws if "bin" already exists, so each test can call this only once.
	File bin = tmp.newFolder("bin"), g = new File(bin, "growisofs");
	// The wrapper prints 200000 lines with seq, then uses exec to hand its own arguments to the
	// real stub in stubs/dvd.
	Files.write(g.toPath(), ("#!/bin/sh\nseq 200000\nexec " + new File("stubs/dvd/growisofs").getAbsolutePath() + " \"$@\"\n").getBytes());
	g.setExecutable(true);
	// env replaces the PATH that burn() sets, so the wrapper's folder comes before stubs/dvd for
	// the java run.
	return new String[] { "env", "PATH=" + bin + ":" + new File("stubs/dvd").getAbsolutePath() + ":" + System.getenv("PATH") };
    }

    /**
     * Arguments come in name and size pairs, e.g. ("a/x.bin", "3"); setLength makes files of that
     * size without writing data, and parent folders are created for nested names.
     */
    File files(String... nameAndSize) throws Exception {
	// Every test that calls this must call it only once, because the "work" folder cannot be made
	// twice.
	File dir = tmp.newFolder("work");
	for (int i = 0; i < nameAndSize.length; i += 2) {
	    File f = new File(dir, nameAndSize[i]);
	    f.getParentFile().mkdirs();
	    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
		raf.setLength(Long.parseLong(nameAndSize[i + 1]));
	    }
	}
	return dir;
    }

    /** Runs a burner in dir, pressing Enter at each prompt for a blank disc. */
    String burn(File dir, String cls, String... args) throws Exception {
	List<String> cmd = new ArrayList<String>(Arrays.asList(pre));
	cmd.addAll(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
		"ca.pelvirex.burninate." + cls, "--mount", tmp.getRoot() + "/disc"));
	cmd.addAll(Arrays.asList(args));
	ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	pb.environment().put("PATH", new File("stubs/dvd").getAbsolutePath() + ":" + System.getenv("PATH"));
	// Points the dvd stubs at a folder under the temporary root that plays the drive.
	pb.environment().put("DVD_STAND_IN", tmp.getRoot() + "/drive");
	p = pb.start();
	StringBuilder out = new StringBuilder();
	InputStream in = p.getInputStream();
	// Reads one byte at a time so a prompt with no newline after it is still seen; the loop ends
	// only when the child closes its output.
	for (int c; (c = in.read()) != -1;) {
	    out.append((char) c);
	    // Matches the 11 characters at the end of each blank-disc prompt and sends one newline,
	    // which stands for pressing Enter.
	    if (out.length() > 11 && out.substring(out.length() - 11).equals("to burn ...")) {
		p.getOutputStream().write('\n');
		p.getOutputStream().flush();
	    }
	}
	// Puts the whole output in the assertion message so a wrong exit code shows what the burner
	// printed.
	assertEquals(out.toString(), exit, p.waitFor());
	return out.toString();
    }

    @Test
    public void burninatorBurnsVerifiesAndMovesToOffline() throws Exception {
	// Two 30M files and a 5-byte file; with a 55M disc, one.bin and top.txt fit on the first disc
	// and two.bin moves to the second.
	File dir = files("a/one.bin", "" + 30 * M, "b/two.bin", "" + 30 * M, "top.txt", "5");
	String out = burn(dir, "Burninator", "--size", "" + 55 * M, "--label", "L");
	assertTrue(out, out.contains("Will burn 60.0M to 2 discs"));
	// Splitting on the phrase gives one more piece than it has occurrences, so this expects one
	// validation for each disc.
	assertEquals(out, 2, out.split("Contents validated").length - 1);
	assertFalse(out, out.contains("Not burned") || out.contains("Extra was burned"));
	// The index file under offline names each disc from the label, L001 and L002, and lists the
	// files burned to it.
	assertEquals(Arrays.asList("-- L001 --", "a/one.bin", "top.txt", "-- /L001 --", "-- L002 --", "b/two.bin", "-- /L002 --"),
		Files.readAllLines(new File(dir, "offline/L.idx").toPath()));
	for (String name : new String[] { "a/one.bin", "b/two.bin", "top.txt" }) {
	    assertTrue(name, new File(dir, "offline/" + name).isFile());
	    assertFalse(name, new File(dir, name).exists());
	}
	assertEquals(0, new File(tmp.getRoot(), "disc").list().length);
    }

    @Test(timeout = 120000)
    public void burninatorNukeQuietDeletes() throws Exception {
	// 12 copies of "long name " (120 characters) followed by "without extension", inside a folder
	// whose name holds a dot.
	String longName = "my.dir/" + String.join("", Collections.nCopies(12, "long name ")) + "without extension";
	File dir = files("a/one.bin", "" + 30 * M, "b.txt", "3", longName, "3");
	pre = chattyBurner();
	String out = burn(dir, "Burninator", "--size", "" + 55 * M, "--nuke", "--quiet");
	// With --nuke the three source files are deleted instead of moved, so no offline folder is
	// made.
	assertTrue(out, out.contains("Contents validated.") && out.contains("deleted 3 files"));
	assertFalse(out, out.contains("Not burned"));
	assertFalse(new File(dir, "a/one.bin").exists() || new File(dir, "b.txt").exists() || new File(dir, longName).exists());
	assertFalse(new File(dir, "offline").exists());
    }

    @Test
    public void burninatorStopsWhenThePathListIsNotWhole() throws Exception {
	File dir = tmp.newFolder("full");
	// Mounting needs root; a 12k tmpfs has three 4k pages, so the burner's temporary files run out
	// of room.
	assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=12k", "tmpfs", dir.getPath()).start().waitFor());
	try {
	    // .index takes two of the three pages; .curr gets one page, 61 whole lines of 80
	    for (int i = 0; i < 80; i++) {
		new File(dir, String.format("%02d plain notes from the longer winter walks by the old mills.txt", i)).createNewFile();
	    }
	    // The run is expected to exit with 255.
	    exit = 255;
	    assertTrue(burn(dir, "Burninator", "--size", "" + 55 * M).contains("Could not write temporary file!  Disk full?"));
	    // None of the 80 files is moved or removed once writing the temporary file fails.
	    assertEquals(80, dir.list().length);
	} finally {
	    // Unmounts in finally so a failed assertion does not leave the tmpfs mounted.
	    new ProcessBuilder("umount", dir.getPath()).start().waitFor();
	}
    }

    @Test
    public void burninatorSizeAndHelp() throws Exception {
	File dir = tmp.newFolder("empty");
	// "cd" is a known media name with a 700.0M capacity; the empty folder gives 0 discs.
	assertTrue(burn(dir, "Burninator", "--size", "cd").contains("0 discs (with a capacity of 700.0M)"));
	// 123456789 bytes shows as 123.4M, so the test expects the decimal to be cut off, not rounded.
	assertTrue(burn(dir, "Burninator", "--size", "123456789").contains("capacity of 123.4M"));
	String out = burn(dir, "Burninator", "--size", "BLURAY");
	// An unknown name is reported and the run goes on with a 4.6G capacity.
	assertTrue(out, out.contains("Unknown media size: BLURAY") && out.contains("capacity of 4.6G"));
	assertTrue(burn(dir, "Burninator", "-h").contains("--size <TYPE|sizeinbytes>"));
    }

    @Test(timeout = 120000)
    public void oldBurninatorBurnsFullDiscsOnly() throws Exception {
	// In binary megabytes, one.bin and two.bin make 1100 MiB (1153433600 bytes), which fits a
	// 1.2e9-byte disc with the small files, while three.bin's 600 MiB cannot join them.
	File dir = files("a/one.bin", "" + 700 * 1048576L, "a/two.bin", "" + 400 * 1048576L, "b/three.bin",
		"" + 600 * 1048576L, "top.txt", "3", "a/caf\u00e9.txt", "4");
	pre = chattyBurner();
	String out = burn(dir, "OldBurninator", "--size", "1200000000", "--quiet");
	assertTrue(out, out.contains("Not enough on last disc") && out.contains("Contents validated."));
	// The é in café.txt is expected to become '-' in the offline copy's name.
	for (String name : new String[] { "a/one.bin", "a/two.bin", "top.txt", "a/caf-.txt" }) {
	    assertTrue(name, new File(dir, "offline/" + name).isFile());
	}
	// The file left over for a disc that would not be full stays where it was.
	assertTrue(new File(dir, "b/three.bin").isFile());
	// a second run leaves what the first moved to offline
	out = burn(dir, "OldBurninator", "--size", "1200000000");
	// On the second run only three.bin is left, which does not fill a disc, so nothing is
	// validated.
	assertTrue(out, out.contains("Not enough on last disc") && !out.contains("Contents validated."));
	assertTrue(new File(dir, "offline/a/one.bin").isFile());
    }

    @Test
    public void unreadableFoldersAreLeftOut() throws Exception {
	File dir = files("a/x.bin", "3", "locked/y.bin", "5");
	new File(dir, "locked").setReadable(false, false);
	// setpriv drops the capabilities that let root read past file permissions, so the locked
	// folder cannot be read even when the test runs as root.
	pre = new String[] { "setpriv", "--bounding-set=-dac_override,-dac_read_search" };
	// Without --size, the 3 readable bytes do not fill a disc.
	assertTrue(burn(dir, "OldBurninator").contains("Not enough on last disc"));
	List<String> cmd = new ArrayList<String>(Arrays.asList(pre));
	cmd.addAll(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), DirSummary.class.getName(), dir.getPath()));
	p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes());
	assertEquals(out, 0, p.waitFor());
	// DirSummary counts only the 3 bytes of a/x.bin; the 5 bytes in the unreadable folder are left
	// out.
	assertTrue(out, out.contains("To burn: 3"));
    }

    static List<List<String>> names(List<FileSet> sets, File base) {
	List<List<String>> result = new ArrayList<List<String>>();
	for (FileSet set : sets) {
	    List<String> names = new ArrayList<String>();
	    for (File f : set.getFiles()) {
		// Cuts the base path and the separator after it, e.g. base /t/work and file
		// /t/work/c/c.bin give c/c.bin.
		names.add(f.getAbsolutePath().substring(base.getAbsolutePath().length() + 1));
	    }
	    result.add(names);
	}
	return result;
    }

    @Test
    public void nameChunkerFillsInNameOrder() throws Exception {
	// d.bin is larger than a 100M disc and x.bin sits in offline, so neither is expected in any
	// set.
	File dir = files("A.bin", "" + 60 * M, "b.bin", "" + 40 * M, "c/c.bin", "" + 30 * M, "d.bin", "" + 150 * M,
		"offline/x.bin", "" + M);
	// A.bin (60M) is followed by c/c.bin (30M), since adding b.bin (40M) would bring the first set
	// to the full 100M; b.bin then starts a second set.
	assertEquals(Arrays.asList(Arrays.asList("A.bin", "c/c.bin"), Arrays.asList("b.bin")),
		names(new NameChunker(dir).reduceToSets(100 * M), dir));
	// With 50 MiB discs the test expects no sets at all.
	assertTrue(new NameChunker(dir).reduceToSets(50 * 1024 * 1024).isEmpty());
	PrintStream old = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// main prints to System.out, so it is captured in a buffer; finally puts the old stream back
	// even if main throws.
	System.setOut(new PrintStream(buf));
	try {
	    NameChunker.main(new String[] { dir.getPath() });
	} finally {
	    System.setOut(old);
	}
	assertTrue(buf.toString(), buf.toString().contains("Loaded 4 files.") && buf.toString().contains("Added: 4 files to set: 1"));
	// An empty a.bin is expected between A.bin and c/c.bin in the first set.
	new File(dir, "a.bin").createNewFile();
	assertEquals(Arrays.asList(Arrays.asList("A.bin", "a.bin", "c/c.bin"), Arrays.asList("b.bin")),
		names(new NameChunker(dir).reduceToSets(100 * M), dir));
    }

    @Test
    public void dirSummaryTakesLargestDirsAndDropsHalfEmptySets() throws Exception {
	// huge 80M, big 70M, mid 20M, small 5M, r.bin 3M and z.bin 40M, with offline left out.
	File dir = files("huge/h.bin", "" + 80 * M, "big/b.bin", "" + 70 * M, "mid/m.bin", "" + 20 * M, "small/s.bin",
		"" + 5 * M, "r.bin", "" + 3 * M, "z.bin", "" + 40 * M, "offline/o.bin", "" + 10 * M);
	List<FileSet> sets = new DirSummary(dir).reduceToSets(100 * M);
	// huge+small+r makes 88M and big+mid makes 90M; z.bin alone would use 40M of 100M, under half,
	// so that set is dropped.
	assertEquals(Arrays.asList(Arrays.asList("huge/h.bin", "small/s.bin", "r.bin"), Arrays.asList("big/b.bin", "mid/m.bin")),
		names(sets, dir));
	// 100M minus the 88M in the first set.
	assertEquals(12 * M, sets.get(0).remaining);
    }
}
