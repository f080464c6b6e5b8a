/*
 * Tests stream and file helpers: a copier writing through a duplicating stream, an input stream
 * filled on demand by a listener, a ring buffer read through a client stream, stall detectors
 * ended right after they are made, file sets built from masks and ignore patterns, a size-bounded
 * file cache and a variant that registers existing files, a file written aside and then committed
 * with a backup, and a console program run in its own JVM.
 */
package ca.pelvirex.util.io;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;

public class IoTest {
    private static File tmpDir() throws IOException {
        return Files.createTempDirectory("iotest").toFile();
    }

    /**
     * The parent folders are created first, so nested names such as "src/CVS/Entries" work.
     */
    private static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void copierCopiesAndDuplicates() throws Exception {
        // The random bytes come from a fixed seed, so every run copies the same data.
        byte[] data = new byte[50000];
        new Random(1).nextBytes(data);
        File dupFile = new File(tmpDir(), "dup");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DuplicatingOutputStream dup = new DuplicatingOutputStream(out, new FileOutputStream(dupFile));
        final long[] seen = new long[1];
        Copier c = new Copier(new ByteArrayInputStream(data), dup) {
            // onFinish receives the total number of bytes copied, which is kept for the check
            // below.
            protected void onFinish(long total, double bps, double t) { seen[0] = total; }
        };
        c.copy();
        // The duplicating stream is closed before the file copy is read back.
        dup.close();
        assertEquals(50000, seen[0]);
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, Files.readAllBytes(dupFile.toPath()));
    }

    @Test
    public void demandFedStreamReturnsListenerDataInOrder() throws Exception {
        final int[] next = {0};
        // gives at most 5000 bytes a call, so the write position is not a multiple of READ_SIZE
        DemandFedInputStream in = new DemandFedInputStream((into, pos, len) -> {
            // Each call fills at most 5000 bytes and counts modulo 251, so byte i must equal i %
            // 251; reading 100000 bytes takes many refills.
            int n = Math.min(len, 5000);
            for (int i = 0; i < n; i++) into[pos + i] = (byte) (next[0]++ % 251);
            return n;
        });
        for (int i = 0; i < 100000; i++)
            assertEquals("byte " + i, i % 251, in.read());
    }

    @Test
    public void circularBufferWrapsAndReportsAvailable() throws Exception {
        // The ring holds 8 bytes. Six are written at positions 0 to 5 and read, then four more go
        // to positions 6, 7, 0 and 1, so the write wraps and available() reports 4.
        CircularBufferedOutputStreamServer ring = new CircularBufferedOutputStreamServer(8);
        InputStream client = ring.getClientAsInputStream();
        assertEquals(0, client.available());
        ring.write("abcdef".getBytes(), 0, 6);
        byte[] b = new byte[10];
        assertEquals(6, client.read(b, 0, 10));
        assertEquals("abcdef", new String(b, 0, 6));
        assertEquals(0, client.available());
        ring.write("ghij".getBytes(), 0, 4);
        assertEquals(4, client.available());
        assertEquals(4, client.read(b, 0, 10));
        assertEquals("ghij", new String(b, 0, 4));
    }

    @Test(timeout = 20000)
    public void stallDetectorEndsWhenEndedAtOnce() throws Exception {
        List<StallDetector> detectors = new ArrayList<StallDetector>();
        for (int i = 0; i < 20; i++) {
            // The detector watches for 60 seconds and its listener returns true. end() is called
            // at once, and each of the twenty threads must still be gone within 3 seconds.
            StallDetector d = new StallDetector(60000, (source, last, max) -> true);
            d.end();
            detectors.add(d);
        }
        for (StallDetector d : detectors) {
            d.join(3000);
            assertFalse(d.isAlive());
        }
    }

    @Test
    public void fileSetUsesMasksDirectoriesAndIgnores() throws Exception {
        File base = tmpDir();
        File a = write(base, "src/A.java", "a");
        write(base, "src/CVS/Entries", "x");
        File b = write(base, "lib/b.jar", "b");
        write(base, "lib/b.txt", "t");
        File r = write(base, "readme", "r");
        FileSet set = new FileSet(base);
        // The pattern "cvs" drops the CVS folder even though the case differs.
        set.addIgnorePattern("cvs");
        set.addDirectory("src");
        // The mask is a regular expression on the relative path, so it keeps b.jar and leaves out
        // b.txt.
        set.addByMask("lib/.*\\.jar");
        set.addFile("readme");
        assertEquals(new HashSet<File>(Arrays.asList(a, b, r)), new HashSet<File>(set.getFiles()));
        // Masks match without regard to case.
        assertTrue(new FileMask(".*\\.jar").matches("B.JAR"));
    }

    @Test
    public void fileCacheKeepsEqualSizedFilesEvictsOldestAndClears() throws Exception {
        File src = tmpDir();
        File cacheDir = new File(tmpDir(), "cache");
        // The limit is 25. One (12) and two (8) total 20 and both stay. Adding three (10) would
        // make 30, so the oldest, one, is evicted, leaving 18.
        FileCache cache = new FileCache(cacheDir, 25);
        File one = write(src, "one", "0123456789AB");
        File two = write(src, "two", "abcdefgh");
        cache.addToCache(one, false);
        // The pause gives the two files different ages, so "one" is clearly the oldest.
        Thread.sleep(20);
        cache.addToCache(two, false);
        assertEquals(2, cache.getRootFiles().length);
        cache.addToCache(write(src, "three", "ABCDEFGHIJ"), true);
        assertFalse(new File(cacheDir, "one").exists());
        assertTrue(new File(cacheDir, "two").exists());
        assertEquals(2, cache.getRootFiles().length);
        cache.clear();
        assertEquals(0, cache.getRootFiles().length);
        assertEquals(0, cacheDir.list().length);
        // After clear() the count starts from zero, so one (12) and four (12) total 24, within the
        // limit, and both stay.
        cache.addToCache(one, false); // fits again: nothing counted from before
        cache.addToCache(write(src, "four", "same size 12"), false);
        assertEquals(2, cache.getRootFiles().length);
        try {
            // A plain file can't be a cache directory, and the constructor throws.
            new FileCache(one, 10);
            fail("a file is not a cache directory");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void famFileCacheRegistersExistingFiles() throws Exception {
        File dir = tmpDir();
        write(dir, "x", "1");
        write(dir, "y", "2");
        FAMFileCache cache = new FAMFileCache(dir, 1000);
        long end = System.currentTimeMillis() + 5000;
        // Existing files may be registered some time after construction, so this waits up to 5
        // seconds for both.
        while (cache.getRootFiles().length < 2 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Set<String> names = new TreeSet<String>();
        for (File f : cache.getRootFiles())
            names.add(f.getName());
        assertEquals(new TreeSet<String>(Arrays.asList("x", "y")), names);
    }

    @Test
    public void safeWriteFileCommitsWithBackup() throws Exception {
        File f = write(tmpDir(), "conf", "old");
        SafeWriteFile safe = new SafeWriteFile(f);
        // The new text goes to the file that getFile returns. commit() then puts it at the
        // original path and leaves the old text in a ".bak" file beside it.
        Files.writeString(safe.getFile().toPath(), "new");
        safe.commit();
        assertEquals("new", Files.readString(f.toPath()));
        assertEquals("old", Files.readString(new File(f.getPath() + ".bak").toPath()));
    }

    @Test
    public void nativeConsoleApplicationReadsKeysUntilEndOfInput() throws Exception {
        // The program runs in a new JVM with its native library looked up in "target", and its
        // error output is merged into its standard output.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.library.path=target", "-cp", System.getProperty("java.class.path"),
            NativeConsoleApplication.class.getName()).redirectErrorStream(true).start();
        // Two lines end in carriage returns, and closing the input ends the program with exit
        // status 0.
        p.getOutputStream().write("ab\rcd\r".getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("Read line: ab\n") && out.contains("Read line: cd\n"));
    }
}
