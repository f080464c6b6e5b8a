package ca.pelvirex.helpers.imagemagick;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.IOException;

/**
 * Helper to call out to imagemagick
 * 
 */
public class Convert {


    /**
     * 
     * Resize source picture.
     * 
     * @param src
     *            the file to resize (not modified)
     * @param dest
     *            the file to write the resized picture to
     * @param width the destination picture width
     * @param height the destination picture height
     * @throws IOException
     *             IO error launching, or convert returned a non-zero value
     *             (message includes the captured output)
     * @throws InterruptedException
     *             if interrupted while waiting for convert
     */
    public static void resize(File src, File dest, int width, int height) throws IOException,
            InterruptedException {
       
        // Each argument goes in its own array element, so paths with spaces need no quoting.
        String[] cmd = {
                "convert",
                "-resize",
                width + "x" + height,
                src.getAbsolutePath(),
                dest.getAbsolutePath()
        };
        // Output is captured so it can go into the exception message if convert fails.
        SimpleRunner runner = new SimpleRunner(cmd);
        runner.captureOutput();
        // A non-zero exit value from convert is reported as an IOException.
        if (runner.exec() != 0) {
            throw new IOException("Error occured running command: "
                    + TextUtil.arrayToString(cmd) + " output:\n"
                    + runner.getCapturedOutput());
        }
    }
}
