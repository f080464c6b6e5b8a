/*
 * Command-line tool that copies the files of one directory into another, optionally descending
 * into subdirectories, and carries on past files that fail. main reads an optional -r flag and two
 * paths. The directory copy walks the listing and sends each file through the stream copy, which
 * prints a progress line built with lengthToString, eta and millisToString. All stream copies
 * share one static buffer, so they must not run concurrently.
 */
package ca.pelvirex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Copy files, ignore errors
 *
 */
public class Copy {

    /**
     * Each read fills at most these 1024 bytes before they are written out.
     */
    private static byte[] buf = new byte[1024];
    
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println(
                    "Use: " + Copy.class.getName() + " [-r] <infile> <outfile>");
            System.out.println("Copies, except those with errors.");
            System.exit(-1);
        }
        // idx walks the arguments: with -r first, the input is args[1] and the output args[2],
        // otherwise args[0] and args[1].
        int idx = 0;
        boolean recursive = false;
        if (args[idx].equals("-r")) {
            recursive = true;
            idx++;
        }
        String inFileName = args[idx++];
        String outFileName = args[idx];
        File inFile = new File(inFileName);
        File outFile = new File(outFileName);
        String trim = inFile.getAbsolutePath();
        copy(inFile, trim, outFile, recursive);
    }

    /**
     * Copies the plain files directly in inFile into outDir; subdirectories are skipped unless
     * recursive, in which case each gets a same-named directory under outDir and is copied into it
     * by recursion.
     */
    private static void copy(File inFile, String trim, File outDir, boolean recursive) {

        File[] files = inFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            if (curr.isDirectory() && recursive) {
                File newOut = new File(outDir, curr.getName());
                newOut.mkdirs();
                copy(curr, trim, newOut, recursive);
            } else if (!curr.isDirectory()) {
                File outFile = new File(outDir, curr.getName());
                // The output directory is created on demand, since the top-level output path is
                // not created anywhere else.
                outFile.getParentFile().mkdirs();
                try {
                    InputStream in = new BufferedInputStream(
                            new FileInputStream(curr));
                    OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(outFile));
                    System.out.println(
                            "Copying: " + curr.getAbsolutePath() + " to " + outFile.getAbsolutePath());
                    copy(in, out, curr.length());
                } catch (IOException e) {
                    // The leading carriage return writes over the progress line; the partial
                    // output file is removed, and removing its parent directory only succeeds when
                    // that directory is empty.
                    System.out.println(
                            "\rError copying: " + curr.getAbsolutePath() + ": " + e.getMessage());
                    outFile.delete();
                    outFile.getParentFile().delete();
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, 0);
    }

    /**
     * Streams in to out in chunks of up to the buffer size and closes both streams in the finally
     * block; when len is positive it rewrites a progress line in place each time the rounded
     * percentage changes.
     */
    private static void copy(InputStream in, OutputStream out, long len) throws IOException {

        long pct = 0;
        long total = 0;
        int read = in.read(buf);
        long start = System.currentTimeMillis();
        
        try {
            // The loop ends on -1 at end of stream, and would also end on a read of zero bytes.
            while (read > 0) {
                out.write(buf, 0, read);
                out.flush();
                total += read;
                if (len > 0) {
                    // Percentage of len written so far, rounded: 512 of 2048 bytes gives 0.25 ×
                    // 100 = 25.
                    long thispct = Math.round((double) total / len * 100);
                    if (thispct != pct) {
                        long duration = System.currentTimeMillis() - start;
                        String eta = eta(total, duration, len);
                        System.out.print("\r" + pct + "% " + lengthToString(total) + " of " + lengthToString(len) + " " + eta);
                        System.out.flush();
                        pct = thispct;
                    }

                }
                read = in.read(buf);
            }
        } finally {
            out.flush();
            out.close();
            in.close();
        }
        // A closing 100% is printed after the loop, since the loop only prints on a change and the
        // last change may be shown before the final value.
        if (len > 0) {
            System.out.print("\r100%");
            System.out.flush();
        }
    }

    /**
     * Shared static formatters; SimpleDateFormat is not thread-safe, so concurrent callers of
     * millisToString would share their state.
     */
    public static SimpleDateFormat FORMAT_MILLIS = new SimpleDateFormat("hh:mm:ss");
    public static SimpleDateFormat FORMAT_MILLIS_NO_HOUR = new SimpleDateFormat("mm:ss");

    /**
     * Returns a string representation of an elapsed time in millis
     */
    public static String millisToString(long millis) {
        // Durations under one hour (3600000 ms) are formatted without the hour field.
        if (millis < 3600000) {
            return FORMAT_MILLIS_NO_HOUR.format(new Date(millis));
        }
        return FORMAT_MILLIS.format(new Date(millis));

    }

    /**
     * Returns a short human readable string for a size, with a unit suffix
     */
    public static String lengthToString(long size) {

        // Scales by decimal powers with strict comparisons: 1500000 goes to the M branch as 1.5
        // and returns 1.5M, while exactly 1000 stays in bytes and returns 1000.0B.
        double val = size;
        String units = "B";
        if (size > 1000000000) {
            val /= 1000000000d;
            units = "G";
        } else if (size > 1000000) {
            val /= 1000000d;
            units = "M";
        } else if (size > 1000) {
            val /= 1000d;
            units = "K";
        }
        String valStr = "" + val;
        if (valStr.contains(".")) {
            // Cuts the text one digit after the point, truncating rather than rounding: 2.37
            // becomes 2.3.
            valStr = valStr.substring(0, valStr.lastIndexOf(".") + 2);
        }
        return valStr + units;
    }

    /**
     * Returns a string representation of a bitrate.
     *
     * Note: it takes a duration in ms
     */
    public static String bitrate(long totalBits, long duration) {

        // Converts the ms duration to seconds, then steps through units of 1024: 2048000 bits in
        // 1000 ms is 2048000 b/s, 2000 Kb/s (not below 1024), so about 1.95 Mb/s, rounded to 2
        // Mb/s.
        double durationS = duration / 1000d;
        double bitsPerS = totalBits / durationS;
        if (bitsPerS < 1024) {
            return Math.round(bitsPerS) + " b/s";
        }

        double kbPerS = bitsPerS / 1024d;
        if (kbPerS < 1024) {
            return Math.round(kbPerS) + " Kb/s";
        }

        double mbPerS = kbPerS / 1024;
        return Math.round(mbPerS) + " Mb/s";
    }

    /**
     * Returns a string representation of the estimated remaining time
     */
    public static String eta(long bitsSoFar, long durationInMS, long len) {
        // No estimate for the first three seconds; after that the remaining length times the ms
        // per unit so far, e.g. 1000 of 4000 done in 5000 ms gives 3000 × 5 = 15000 ms.
        if (durationInMS < 3000) {
            return "n/a";
        }
        long remain = len - bitsSoFar;
        double mspb = (double) durationInMS / bitsSoFar;
        double remainMS = remain * mspb;
        return millisToString((long) remainMS);
    }
}
