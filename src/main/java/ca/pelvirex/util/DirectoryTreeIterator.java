/*
 * Walks a directory tree depth-first, returning each File below the starting directory, with a
 * directory returned before its contents. Each instance lists and sorts its own directory at
 * construction, leaving out names matched by the ignoreFilesNamed configuration entry. next()
 * draws from a child iterator while one is active and otherwise takes the next entry of its own
 * listing, making a child iterator when that entry is a directory. level only indents the debug
 * output, and remove is unsupported.
 */
package ca.pelvirex.util;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DirectoryTreeIterator implements Iterator {

    /**
     * Keys are upper-cased names or absolute paths to skip; only the keys are looked up, so the
     * match ignores case.
     */
    private final Map<String, String> ignoreFileNames = new HashMap<String, String>();
    private static Logger log = Logger.getLogger(DirectoryTreeIterator.class);
    private static final StringConfigurationEntry CFG_IGNORE_FILES = new StringConfigurationEntry(
            "ignoreFilesNamed",
            "",
            "Ignore files with these names"
            );
    private File parentDir = null;
    private final int parentDirLen;
    private Iterator origIterator = null;
    private DirectoryTreeIterator currIterator = null;
    private final Boolean hasNext = null;
    private int level = 0;

    public DirectoryTreeIterator(String directory) throws FileNotFoundException, IllegalStateException {
        this(new File(directory));
    }

    /**
     * Child iterators read the same ignore list, so it applies at every level.
     */
    private DirectoryTreeIterator(File dir, int level) throws FileNotFoundException, IllegalStateException {
        // The delegated constructor does the whole scan, so level is only set after the listing is
        // built.
        this(dir);
        this.level = level;
    }

    public DirectoryTreeIterator(File dir) throws FileNotFoundException, IllegalStateException {

        if (!dir.exists()) {
            throw new FileNotFoundException("No such file or directory: " + dir.getName());
        }
        if (!dir.isDirectory()) {
            throw new IllegalStateException("The given file is not a directory: " + dir.getAbsolutePath());
        }
        log.debug("Scanning directory: " + dir.getAbsolutePath());
        parentDir = dir;
        // Used in the debug output to strip the parent path and its separator, leaving names
        // relative to this directory.
        parentDirLen = dir.getAbsolutePath().length();
        // The ignore list is filled before the scan, so it filters this level too.
        Collection ignoreList = CFG_IGNORE_FILES.getStringValues();
        for (Iterator ig = ignoreList.iterator(); ig.hasNext();) {
            ignoreFileNames.put(ig.next().toString().toUpperCase(), "value");
        }
        // DirSorter orders directories before files and otherwise by File.compareTo, so the
        // listing is deterministic.
        Set<File> files = new TreeSet<File>(new DirSorter());
        // null when the directory cannot be read; it is then walked as empty.
        File[] fileArray = parentDir.listFiles();
        for (int i = 0; fileArray != null && i < fileArray.length; i++) {
            File currFile = fileArray[i];
            // An entry is kept only when neither its upper-cased name nor its upper-cased absolute
            // path is in the ignore list; with cvs in the list, entries named CVS are skipped.
            if (!"..".equals(currFile.getName()) && !".".equals(currFile.getName())
                    && ignoreFileNames.get(currFile.getName().toUpperCase()) == null
                    && ignoreFileNames.get(currFile.getAbsolutePath().toUpperCase()) == null) {
                files.add(currFile);
            }
        }
        origIterator = files.iterator();
        if (log.isDebugEnabled()) {
            Iterator i = files.iterator();
            while (i.hasNext()) {
                log.debug("Scanned file: " + ((File) i.next()).getAbsolutePath().substring(parentDirLen + 1));
            }
        }
    }

    public Object next() {

        if (origIterator == null) {
            return null;
        }
        File currFile = null;
        // A child with nothing left returns null, which falls through to this level's own listing.
        if (currIterator != null) {
            currFile = (File) currIterator.next();
        }
        if (currFile == null) {
            if (origIterator.hasNext()) {
                currFile = (File) origIterator.next();
                if (currFile != null && currFile.isDirectory()) {
                    try {
                        // If the child cannot be built, currIterator stays null, so the directory
                        // itself is still returned but its contents are skipped; an
                        // IllegalStateException is not caught here.
                        currIterator = new DirectoryTreeIterator(currFile, level + 1);
                    } catch (FileNotFoundException fnfe) {
                        log.error("Caught unexpected exception", fnfe);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(TextUtil.pad("> ", level + 2, "-", false, true) + (currFile != null ? currFile.getName() : null));
                }
            } else {
                currFile = null;
            }
        }
        // Dropping an exhausted child sends the next call straight to this level's listing; a
        // child for an empty subdirectory is dropped in the same call that created it.
        if (currIterator != null && !currIterator.hasNext()) {
            currIterator = null;
        }
        return currFile;
    }

    public boolean hasNext() {
        // && binds tighter than ||, so this is true when an active child has more or this level's
        // listing has more.
        return currIterator != null && currIterator.hasNext() || origIterator.hasNext();
    }

    public void remove() {
        throw new NotImplementedException();
    }

    /**
     * Sorts a listing such as b.txt, c, a (where a and c are directories) into a, c, b.txt.
     */
    class DirSorter implements Comparator {

        public DirSorter() {
        }

        public int compare(Object obj1, Object obj2) {
            File file1 = (File) obj1;
            File file2 = (File) obj2;
            if (file1.isDirectory() && !file2.isDirectory()) {
                return -1;
            } else if (file2.isDirectory() && !file1.isDirectory()) {
                return 1;
            } else {
                return file1.compareTo(file2);
            }
        }
    }
}
