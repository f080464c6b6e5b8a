package ca.pelvirex.burninate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * NOthing funky here, just breaking in to directories purely from name, not size.
 */
public class NameChunker implements SizeChunker {
    // Do not use a directory summary, as they are based on size, not much help for me...
    // but keep a full set of full path to File objects
    private int toStrip;
    /**
     * TreeMap keeps keys in sorted order, so each set is filled in upper-cased relative-path
     * order; paths that differ only in case stay apart.
     */
    private Map<String, File> filesByName = new TreeMap<String, File>(Comparator.comparing((String name) -> name.toUpperCase()).thenComparing(Comparator.<String>naturalOrder()));
    private List<String> scannedDirs = new ArrayList<String>();

    public NameChunker(File base) {
        // Strip the base string
        toStrip =base.getAbsolutePath().length() + 1;
        load(base);
    }

    private void load(File dir) {
        // Skips any directory named offline, where burned files are moved.
        if (dir.getName().equals("offline")) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        Burninator.debug("Scanning "+files.length + " in "+dir.getAbsolutePath());
        int dots = 0;
        for (File curr : files) {
            if (curr.isDirectory()) {
                String path;
                try {
                    path = curr.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    path = curr.getAbsolutePath();
                }
                if (!Burninator.QUIET)
                    System.out.println("Scanning "+path +":");
                // Canonical paths catch links that lead back to a directory already scanned,
                // stopping endless recursion.
                if (scannedDirs.contains(path)) {
                    System.out.println("Preventing recursion from: "+curr.getAbsolutePath()+".  Already included target: "+path);
                } else {
                    scannedDirs.add(path);
                    load(curr);
                }
            } else {
                if (Burninator.DEBUG) {
                    System.out.print(".");
                    if (++dots > 80) {
                        System.out.println();
                        dots = 0;
                    }
                    System.out.flush();
                }
                filesByName.put(makeFileKey(curr), curr);
            }
        }
    }

    private String makeFileKey(File curr) {
        return curr.getAbsolutePath().substring(toStrip);
    }

    /**
     * Greedily fills sets in name order until no file fits; files that fit nowhere are left in the
     * map.
     */
    public List<FileSet> reduceToSets(long len) {
        List<FileSet> results = new ArrayList<FileSet>();
        List<String> toRemove = new ArrayList<String>();

        int count = 1;
        long total = 0;
        while (filesByName.size() > 0) {
            FileSet curr = new FileSet(len);
            toRemove.clear();
            // Pass over all the files and build a FileSet
            if ((curr.remaining > 50*1024*1024)) { // Skip the leftovers
                for (String name : filesByName.keySet()) {
                    File file = filesByName.get(name);
                    // Strictly less, so a file equal in size to the free space is left for a later
                    // set.
                    if (file.length() < curr.remaining) {
                        curr.add(file);
                        toRemove.add(name);
                        if (Burninator.DEBUG)
                        Burninator.debug("Added file: "+file.getAbsolutePath().substring(toStrip)+" ("+lengthToString(file.length())+")");
                    }
                }
                // Now remove the files from the list to scan, keep track of the current total
                for (String key : toRemove) {
                    filesByName.remove(key);
                }
            }
            // If nothing fit this pass, later passes can't fit either, so stop rather than loop
            // forever.
            if (curr.files.size() == 0) break;
            total +=len-curr.remaining;
            if (!Burninator.QUIET)
                System.out.println("Added: "+curr.getFiles().size()+" files to set: "+count++ +", using: "+lengthToString(curr.getTotalSize()) +" with "+lengthToString(curr.remaining)+" free.  Total allocated: "+lengthToString(total));
            results.add(curr);
        }
        
        return results;
    }
    
    /**
     * Decimal units with one digit kept after the point and no rounding, e.g. 1234567 gives 1.2M.
     */
    public static String lengthToString(long size) {
        double val = size;
        String units = "B";
        if (size > 1000*1000*1000) {
            val = val / (1000*1000*1000);
            units = "G";
        } else if (size > 1000*1000) {
            val = val / (1000*1000);
            units = "M";
        }
        else if (size > 1000) {
            val = val / 1000;
            units = "K";
        }
        String valStr = ""+val;
        if (valStr.contains(".")) valStr = valStr.substring(0, valStr.lastIndexOf(".")+2);
        return valStr+units;
    }

    // For tests.  Do not use this unless you want to break.
    public static void main(String[] args) {
        File root = new File(".");
        if (args.length > 0)
            root = new File(args[0]);

        System.out.println("Loading from base dir: "+root.getAbsolutePath());
        NameChunker chunker = new NameChunker(root);
        System.out.println("Loaded "+chunker.filesByName.size()+" files.");
        long dvdLen = Long.parseLong(Burninator.MEDIA_TYPES[1][1]);
        chunker.reduceToSets(dvdLen);
    }

}
