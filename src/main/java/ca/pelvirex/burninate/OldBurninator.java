/*
 * Interactive command-line tool that splits the files under the working directory into disc-sized
 * groups and burns each group to DVD. main parses options, then scans the tree into a
 * length-sorted list and a map from each file to its relative name. sortToFiles then writes each
 * group as a .discNNN list of names. Each list becomes a .index file and a .curr graft-point file,
 * which are burned by external commands as many times as requested and checked by mounting the
 * disc and counting its files. The burned files are then deleted or moved under offline. All state
 * lives in static fields, so the scan must run before sortToFiles, and a shutdown hook removes the
 * temporary files.
 */
package ca.pelvirex.burninate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class OldBurninator {

    /**
     * Burnination script for when I finally suck it up and burn some files.
     *
     */

    // Tree goodness, man
    public static class FileLengthComparator implements Comparator<File> {

        /**
         * Orders files by ascending length, then by absolute path, so the TreeSet built in main
         * does not treat distinct files of equal length as duplicates. Example: two 10-byte files
         * a and b compare by path, so both stay in the set.
         */
        public int compare(File f1, File f2) {
            int byLength = Long.compare(f1.length(), f2.length());
            return byLength != 0 ? byLength : f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
        }
    }
    /**
     * Bytes not yet assigned to a disc. scanFiles adds each scanned file's length, sortToFiles
     * subtracts every file it places or drops, and sortToFiles keeps looping while this is
     * positive.
     */
    private static long total;
    /**
     * Maps each scanned file to its path relative to the working directory, joined with "/". This
     * text is what sortToFiles writes into the .discNNN lists.
     */
    private static Map<File,String> nameByFile = new HashMap<File, String>();
    /**
     * Ascending by length, so sortToFiles walks it from the end to try the largest files first.
     */
    private static List<File> filesByLength;
    /**
     * Parent directories of deleted files, filled only in the --nuke branch, for the shutdown hook
     * to prune.
     */
    private static List<File> dirs = new ArrayList<File>();
    
    // TODO Consolidate these startup params
    private static long MEDIA_LENGTH =  4698270000L;// 4.7G
    private static String DVD_DEVICE = "/dev/dvd";
    private static String MOUNT_POINT = "/media/cdrom";
    private static boolean FORCE_DEL = false;
    private static boolean QUIET = false;
    private static int COPIES = 1;
    /**
     * Maps a relative directory name to the summed length of the files directly inside it, as
     * returned by scanFiles.
     */
    private static Map<String, Long> sizeByDir = new TreeMap<String, Long>();
    /**
     * The absolute path of "." ends in "/.", so one less than its length is the index just past
     * the working directory's trailing slash. Example: "/home/x/." has 9 characters, so
     * substring(8) of "/home/x/song.mp3" is "song.mp3".
     */
    private static int pwdIdx = new File(".").getAbsolutePath().length();

    /**
     * Options are parsed before the hook is added and before the scan, so both see the
     * command-line values. Every .discNNN list is written before any burning starts.
     */
    public static void main(String[] args) {
        System.out.println("The Burninator.  Sam Example <sam@mail.example>, --help for help.");
        parseArgs(args);
        // TODO Make sure we lock out from creating new .discXXX's after this point.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // The hook runs on normal exit and on every System.exit call in this class. So a
                // failed command or a failed validation still discards the remaining .discNNN
                // lists, .index and .curr.
                spew("Cleaning up...");
                File[] files = new File(".").listFiles();
                for (File curr : files) {
                    if (curr.getName().startsWith(".disc"))
                        curr.delete();
                }
                File curr = new File(".index");
                if (curr.exists()) curr.delete();
                curr = new File(".curr");
                if (curr.exists()) curr.delete();
                // Now, prune empty dirs.  Note, this should only occur on --nuke
                for (File currDir : dirs) {
                    prune(currDir);
                }
                spew("You'll be baach.");
            }
        });
        if (COPIES > 1) spew("Will burn "+COPIES+" copies");
        if (FORCE_DEL) {
            spew("Will delete after successful burn"+ ((COPIES > 1)?" of all copies.":"."));
        } else {
            spew("Will move to ./offline/ on successful burn"+ ((COPIES > 1)?" of all copies.":"."));
        }
        // First scan for all the available files.
        Set<File> tf = new TreeSet<File>(new FileLengthComparator());
        // An empty prefix gives top-level files bare names. total, nameByFile and sizeByDir are
        // filled as side effects.
        scanFiles("", new File("."), tf);
        // Copied into a list because sortToFiles removes entries by index while walking backwards.
        filesByLength = new ArrayList<File>(tf);
        try {
            sortToFiles();

            // Now make a writeable index to files, sorted by name
            Map<String, File> sorted = new TreeMap<String, File>();
            // Every file in the working directory whose name starts with .disc is burned. The
            // TreeMap orders them by name, which is numeric order because getDiscName zero-pads.
            File[] files = new File(".").listFiles();
            for (File curr : files) {
                if (curr.getName().startsWith(".disc")) {
                    sorted.put(curr.getName(), curr);
                }
            }
            /// OK, all files have been sorted, let's go and make the !@#%er!
            for (File curr : sorted.values()) {
                spew("Burning from: "+curr.getName());
                File idx = new File(".index");
                if (idx.exists()) idx.delete();
                File currPaths = new File(".curr");
                if (currPaths.exists()) currPaths.delete();
                List<String> expected = new ArrayList<String>();
                // Opened in append mode, but the file was deleted just above, so each disc's index
                // starts empty.
                PrintWriter out = new PrintWriter(new FileWriter(idx, true));
                PrintWriter currOut = new PrintWriter(new FileWriter(currPaths));
                // The index lists itself first and then every name from the list. This puts it on
                // the disc and in expected, and the validation count includes it.
                out.println(idx.getName());
                expected.add(idx.getName());
                // Add the index to the curr names
                currOut.println("/="+idx.getName());

                // Append the discX to the index list
                BufferedReader reader = new BufferedReader(new FileReader(curr));
                try {
                    String read = reader.readLine();
                    while (read != null) {
                        expected.add(read);
                        out.println(read);
                        int pos;
                        // Every backslash and double quote is removed for the .curr line only. The
                        // index and expected keep the raw name.
                        while (read.contains("\\")) {
                            pos = read.indexOf("\\");
                            read = read.substring(0, pos) + read.substring(pos + 1);
                        }
                        while (read.contains("\"")) {
                            pos = read.indexOf("\"");
                            read = read.substring(0, pos) + read.substring(pos + 1);
                        }
                        // Each .curr line has the form /dir/=source. For example, a/b/c.mp3 yields
                        // /a/b/=a/b/c.mp3, so the file keeps its directory on the disc, while a
                        // name with no slash gives /=name at the disc root.
                        int pos2 = read.lastIndexOf("/");
                        if (pos2 != -1) {
                            currOut.println("/" + read.substring(0, pos2) + "/=" + read);
                        } else {
                            currOut.println("/=" + read);
                        }
                        read = reader.readLine();
                    }
                    // Make sure to close this when done with it, so we can burn...
                } finally {
                    // The writers are closed in finally, before burning, so the index and graft
                    // list are complete on disk when growisofs reads them.
                    reader.close();
                    out.close();
                    currOut.close();
                }
                // After the copy loop this holds the listing of the last copy, and that listing
                // drives the delete or move below.
                List<String> burned = new ArrayList<String>();
                for (int i = 0 ; i < COPIES; i++) {
                        // Cleared for each copy so the count covers only the disc just burned.
                        burned.clear();
                    // Burn that bad boy
                    // Drain any pending input first
                    while (System.in.available() > 0) System.in.read();
                    // Pending input is drained first, so a stray keypress cannot skip this prompt.
                    System.out.println("Insert blank dvd and hit enter to burn "+((i> 0)?"copy "+ (i+1):"")+"...");
                    // Wait for the man
                    System.in.read();

                    // Burn the path list to disc
                    exec("growisofs -R -J -Z " + DVD_DEVICE + " -allow-limited-size -overburn -graft-points -joliet-long -path-list " +
                            currPaths.getName());

                    // Validate
                    exec("mount " + MOUNT_POINT);
                    spew("Burned files...");
                    // Reads the mounted disc back as relative slash-separated names, in the same
                    // form as the list entries. They are later used as paths relative to the
                    // working directory.
                    listFiles("", new File(MOUNT_POINT), burned);
                    // Only the number of files is compared, not their names. A mismatch exits, and
                    // the shutdown hook then cleans up.
                    if (burned.size() != expected.size()) {
                        System.err.println("Did not validate.  Files in " + curr.getName() + " do not equal those found in: " + MOUNT_POINT);
                        System.exit(-1);
                    }
                    // exec ends the program on any non-zero status, so reaching the next line
                    // means every command succeeded.
                    exec("umount " + MOUNT_POINT);
                    exec("eject " + DVD_DEVICE);
                    System.out.println("Contents " + ((i > 0)?"of copy "+(i+1)+" ":"") + "validated.");
                }
                // Clean up the temps
                idx.delete();
                // The list file is removed only after all copies are validated, so an exit midway
                // leaves it for the shutdown hook.
                curr.delete();
                currPaths.delete();

                if (FORCE_DEL) {
                    // With --quiet the confirmation prompt is skipped, so --nuke --quiet deletes
                    // without waiting.
                    if (!QUIET) {
                    while (System.in.available() > 0) System.in.read();
                    System.out.println("Hit enter to delete successfully burned files...");
                    System.in.read();
                    }
                    spew("Deleting... ");
                    System.out.flush();
                    for (String currName : burned) {
                        // Save the parent dir for later...
                        File toDel = new File(currName);
                        // Each distinct parent is recorded once. A top-level name has a null
                        // parent, and prune ignores null.
                        if (!dirs.contains(toDel.getParentFile()))
                            dirs.add(toDel.getParentFile());
                        toDel.delete();
                        spew("Removed: "+currName);
                    }
                    spew("deleted all.");
                } else {//!--nuke (default)
                    // Create backup dir
                    File outDir = new File("offline");
                    if (!outDir.exists()) {
                        outDir.mkdirs();
                    }
                    spew("Moving to ./offline/... ");
                    for (String currName : burned) {
                        File from = new File(currName);
                        // The relative name is rebuilt under offline with its directory layout
                        // kept, so a/b/c.mp3 goes to offline/a/b/c.mp3. Scans skip directories
                        // named offline, so moved files are not picked up again.
                        File to = new File(outDir.getAbsolutePath()+"/"+currName);
                        // The parents are created first because renameTo does not create missing
                        // directories.
                        to.getParentFile().mkdirs();
                        from.renameTo(to);
                        spew("Moved: "+currName);
                    }
                    spew("moved all.");
                }
            }
            spew("All done.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints only when --quiet was not given. Output written directly to System.out ignores this.
     */
    private static void spew(String msg) {
        if (!QUIET) System.out.println(msg);
    }

    /**
     * Options that take a value read the next argument by pre-incrementing i, so a trailing option
     * with no value throws. Unrecognised arguments are ignored without any message.
     */
    private static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-h") || args[i].equals("--help")) {
                System.out.println("Repeatedly burninates best-fit data DVDs, validating and pruning/moving as it goes." +
                        "\nUsage: "+OldBurninator.class.getName()+" [args]\n" +
                        "\t-h,--help Print this help message.\n" +
                        "\t--device <dvddevice> DVD device to burn from (default: "+DVD_DEVICE+")\n" +
                        "\t--mount <mountpoint> DVD mount point to use (default: "+MOUNT_POINT+")\n" +
                        "\t--size <sizeinbytes> Media capacity, in bytes (default: "+MEDIA_LENGTH+")\n" +
                        "\t--copies <num>  Burn this many copies of the files (default: 1) \n" +
                        "\t--nuke  Automatically delete successfully burned files. (otherwise, moves to ./offline/ directory) \n" +
                        "\t--quiet  Don't spew so much useless crap");
                System.exit(0);
            } else if (args[i].equals("--device")) {
                DVD_DEVICE = args[++i];
            } else if (args[i].equals("--mount")) {
                MOUNT_POINT = args[++i];
            } else if (args[i].equals("--copies")) {
                COPIES = Integer.parseInt(args[++i]);
                // Zero or a negative count is rejected, and the program exits with -1.
                if (COPIES <= 0) {
                    System.err.println("Very funny.  Provide a valid number of copies, jackass.");
                    System.exit(-1);
                }
            } else if (args[i].equals("--size")) {
                MEDIA_LENGTH = Long.parseLong(args[++i]);
            } else if (args[i].equals("--nuke")) {
                FORCE_DEL = true;
            } else if (args[i].equals("--quiet")) {
                QUIET = true;
            }
        }
    }

    /**
     * Deletes the directory if it is empty or cannot be listed, then repeats on its parent. It
     * stops at the first directory that has contents, or at a null parent.
     */
    private static void prune(File currDir) {
        if (currDir==null) return;
        File[] files = currDir.listFiles();
        if (files == null || files.length==0) {
            currDir.delete();
            System.out.println("Pruned empty directory: "+currDir.getAbsolutePath());
            prune(currDir.getParentFile());
        }
    }

    /**
     * Polls exitValue, which throws IllegalThreadStateException while the process is still
     * running. After each 500 ms wait it copies whatever stdout and stderr bytes are available, so
     * the child is not blocked by full pipes.
     */
    private static void exec(String cmd) throws IOException,
    InterruptedException {
        System.out.println("Running: " + cmd);
        // Runtime.exec(String) splits the command on whitespace and uses no shell, so each device,
        // mount point and file name must be a single word.
        Process p = Runtime.getRuntime().exec(cmd);
        int exit = -1;
        byte[] buff = new byte[1024];
        InputStream pIn = p.getInputStream();
        InputStream pErr = p.getErrorStream();
        while (true) {
            try {
                exit = p.exitValue();
                break;
            } catch (IllegalThreadStateException e) {
                synchronized (Thread.class) {
                    // A timed wait on the Thread.class monitor serves as a 500 ms pause, since
                    // nothing calls notify on it.
                    Thread.class.wait(500);
                }
                // still running, let out put flow; it is read even when quiet, only not shown
                while (pIn.available() > 0) {
                    int read = pIn.read(buff);
                    if (!QUIET) System.out.write(buff, 0, read);
                }
                // Error output is shown even in quiet mode.
                while (pErr.available() > 0) {
                    int read = pErr.read(buff);
                    System.err.write(buff, 0, read);
                }
            }
        }

        // A non-zero status ends the whole program with -1 instead of throwing.
        if (exit != 0) {
            System.err.println(cmd + " did not exit with zero: " + exit);
            System.exit(-1);
        }
    }

    /**
     * Recursively gathers slash-separated names of all files under dir, prefixed by their path
     * from dir, and prints each one. Directories named offline are skipped.
     */
    private static void listFiles(String prefix, File dir, List<String> results) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                if (!f.getName().equals("offline")) {
                    String name = (prefix != "" ? prefix + "/" : "") + f.getName();
                    listFiles(name, f, results);
                } else {
                    // Skip already burned files
                    System.out.println("Ignoring offline directory: "+f.getAbsolutePath());
                }
            } else {
                // A name with leading or trailing spaces is renamed to its trimmed form, and the
                // trimmed name is the one recorded.
                if (!f.getName().trim().equals(f.getName())) {
                    // Trim surrounding whitespace from the name
                    File t = new File (f.getName().trim());
                    f.renameTo(t);
                    f = t;
                }
                String name = (prefix != "" ? prefix + "/" : "") + f.getName();
                System.out.println("\t" + name);
                results.add(name);
            }
        }
    }

    /**
     * Fills lists greedily: for each new list it walks filesByLength from largest to smallest and
     * takes every file that still leaves a strictly positive remainder. Example: with capacity 10
     * and files of 7, 4 and 2, it takes 7 (3 left), skips 4, then takes 2 (1 left).
     */
    private static void sortToFiles() throws IOException {
        int discNum = 1;
        spew("Fitting to media of size: "+MEDIA_LENGTH + " from a total of: "+filesByLength.size()+" remaining files.");
        while (total > 0) {
            // Names that already exist are skipped, so a list from an earlier run is never
            // overwritten.
            File currFile = new File(getDiscName(discNum++));
            while (currFile.exists()) {
                currFile = new File(getDiscName(discNum++));
            }
            PrintWriter files = new PrintWriter(new FileWriter(currFile.getName()));
            // First, we assign the available space to a variable
            long discRemaining = MEDIA_LENGTH;
            // first try the biggest, they'll all fit most likely...
            for (int filePos = filesByLength.size() - 1; filePos >= 0; filePos--) {
                File curr = filesByLength.get(filePos);
                // A file larger than the medium is dropped from the list and from total without
                // being written to any list, so it stays where it is.
                if (curr.length() > MEDIA_LENGTH) {
                    System.out.println("Ignoring file too big: " + curr.getAbsolutePath() + ":" + curr.length() + ">" + MEDIA_LENGTH);
                    filesByLength.remove(filePos);
                    total -= curr.length();
                } else if ((discRemaining - curr.length()) > 0) {
                    discRemaining -= curr.length();
                    total -= curr.length();
                    filesByLength.remove(filePos);
                    // Removing the entry ensures each name is written to one list only.
                    String name = nameByFile.remove(curr);
                    files.println(name);
                    // And now update the sizeByDir and prune any empty dirs
                    updateTotalAfterRemoval(curr.getParentFile(), curr.length());
                }
            }
            spew(currFile.getName() + ": Total space: " + (MEDIA_LENGTH - discRemaining) + " " + discRemaining + " unfilled. remaining: " + total + " (" + filesByLength.size() + ")");

            files.flush();
            files.close();

            // If less than 1 GiB (1024*1024*1024 bytes) was placed, the list is deleted and the
            // leftover files stay unburned. This also ends the loop once only small files remain.
            if (MEDIA_LENGTH - discRemaining < 1024 * 1024 * 1024) {
                System.out.println("Not enough on last disc to bother with.  Leaving some files.");
                currFile.delete();
                return;
            }
            // Just to prevent endless loop until we have autorm on burn.
            if (discNum > 100) {
                System.err.println("Fail: too many.  exiting.");
                System.exit(-1);
            }
        }
    }

    /**
     * Walks up from the removed file's parent, subtracting length from each matching sizeByDir
     * entry and dropping entries that reach zero or below.
     */
    private static void updateTotalAfterRemoval(File parent, long length) {
        File pwd = new File(".");
        // File.equals compares paths, so for files scanned from "." the walk stops when the parent
        // becomes "." itself. A null parent also ends the walk.
        while ((parent != null) && !parent.equals(pwd)) {
            // REmove the . plus one
            String dir = parent.getAbsolutePath().substring(pwdIdx-1);
            Long size = sizeByDir.get(dir);
            if (size != null) {
                long left = size -length;
                if (left > 0){
                    // Still need it
                    sizeByDir.put(dir, left);
                    System.out.println("Updated dir: "+dir+".  Now: "+left+" left.");
                } else {
                    // Prune it
                    sizeByDir.remove(dir);
                    System.out.println("Pruned empty dir: "+dir);
                }
            }
            parent = parent.getParentFile();
        }
    }

    /**
     * Writes every file under dir, recursively, to printOut as a path relative to the working
     * directory, and removes it from filesByLength.
     */
    private static void addDirToDisc(File dir, PrintWriter printOut) {
        File[] files = dir.listFiles();
        for (int i = 0 ; i < files.length; i++) {
            File curr = files[i];
            if (curr.isDirectory()) {
                addDirToDisc(curr, printOut);
            } else {
                filesByLength.remove(curr);
                String filename = curr.getAbsolutePath().substring(new File(".").getAbsolutePath().length() - 1);
                printOut.println(filename);
            }
        }
    }

    /**
     * Zero-pads to three digits so the names sort numerically as strings: 7 gives .disc007, 42
     * gives .disc042 and 123 gives .disc123.
     */
    private static String getDiscName(int i) {
        if (i < 10) {
            return ".disc00" + i;
        } else if (i < 100) {
            return ".disc0" + i;
        }
        return ".disc" + i;
    }

    /**
     * Recursively adds every regular file under dir to allFiles, recording its relative name in
     * nameByFile and its length in total. The return value is the summed length of files directly
     * in dir only, because each subdirectory's total goes to sizeByDir instead.
     */
    private static long scanFiles(String prefix, File dir, Collection<File> allFiles) {
        long len = 0;
        File[] files = dir.listFiles();
        if (files == null) return len;
        for (File curr : files) {
            if (!curr.isDirectory()) {
                // Quickly check name for alien bytes
                boolean needsMapping = false;
                // A name needs mapping if any of its characters has a code above 150.
                for (int i = 0; i < curr.getName().length(); i++) {
                    needsMapping = curr.getName().charAt(i) > 150;
                    if (needsMapping) break;
                }
                if (needsMapping) {
                    // Do the actual mapping, bleh
                    String mappedName = "";
                    String name = curr.getName();
                    for (int i = 0; i < name.length(); i++) {
                        char currChar = name.charAt(i);
                        // Each such character becomes "-", so "café.mp3" turns into "caf-.mp3".
                        if (currChar > 150) {
                            mappedName += "-";
                        } else {
                            mappedName += currChar;
                        }
                    }
                    System.out.println("Renaming non-ascii file name: "+curr.getName()+" to "+mappedName);
                    File to = new File(curr.getParentFile(), mappedName);
                    // Later use needs the new name, so the renamed file takes the old one's place.
                    if (curr.renameTo(to)) curr = to;
                }
                // If renameTo failed, curr is still the original file, and its unmapped name is
                // the one recorded.
                allFiles.add(curr);
                len += curr.length();
                // The following gives us a mapping for the actual value to use as a target
                nameByFile.put(curr, (prefix != "" ? prefix + "/" : "") + curr.getName());
                total += curr.length();
            } else if (!curr.getName().equals("offline")) {
                // Directories named offline hold what earlier runs burned, so they are not rescanned.
                String name = (prefix != "" ? prefix + "/" : "") + curr.getName();
                long contentsLen = scanFiles(name, curr, allFiles);
                sizeByDir.put(name, contentsLen);
            }
        }
        return len;
    }
}
