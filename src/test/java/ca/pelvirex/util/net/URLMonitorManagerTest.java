/*
 * Checks that the URLMonitorManager instance calls its listener with the URL of a file rewritten
 * inside a monitored directory, and with the URL of a monitored single file. Each listener call
 * puts the URL on a queue. waitFor takes URLs from that queue until the expected file shows up or
 * 10 seconds pass.
 */
package ca.pelvirex.util.net;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class URLMonitorManagerTest {
    @Test
    public void reportsChangedFileInWatchedDirectoryAndSingleFile() throws Exception {
        File dir = Files.createTempDirectory("urlmon").toFile();
        File inDir = new File(dir, "a.txt");
        Files.writeString(inDir.toPath(), "one");
        File single = File.createTempFile("single", ".txt");
        LinkedBlockingQueue<URL> changed = new LinkedBlockingQueue<URL>();
        URLMonitorManager m = URLMonitorManager.getInstance();
        m.addListener((src, url) -> changed.add(url));
        m.monitor(dir.toURI().toURL());
        m.monitor(single.toURI().toURL());
        // A short pause so the writes below come after the monitoring has been set up.
        Thread.sleep(200);

        Files.writeString(inDir.toPath(), "two");
        // waitFor returns a File built from the URL path, so it is compared with the absolute form
        // of the written file.
        assertEquals(inDir.getAbsoluteFile(), waitFor(changed, inDir));
        Files.writeString(single.toPath(), "changed");
        assertEquals(single.getAbsoluteFile(), waitFor(changed, single));
    }

    private File waitFor(LinkedBlockingQueue<URL> q, File want) throws Exception {
        // The poll timeout shrinks toward this deadline; once it is past, poll returns null at
        // once.
        long end = System.currentTimeMillis() + 10000;
        URL u;
        while ((u = q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // getFile gives the path part of a file: URL; URLs for other files are skipped.
            File f = new File(u.getFile());
            if (f.equals(want.getAbsoluteFile()))
                return f;
        }
        // A null makes the caller's assertEquals fail, naming the expected file.
        return null;
    }
}
