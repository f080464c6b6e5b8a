/*
 * Gathers files from three sources relative to a base directory: explicit file names, directories
 * walked recursively and FileMask patterns. getFiles checks explicit files and walked entries
 * against the ignore masks by name, adds mask matches unchecked, then drops duplicates by absolute
 * path.
 */
package ca.pelvirex.util.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Set of files and directories relative to a base directory, with ignore masks.
 */
public class FileSet {
    /**
     * Matched against the bare name of each entry, not its path.
     */
    private List<FileMask> ignoreMasks = new ArrayList();

    private List<FileMask> masks = new ArrayList();

    private List<String> directories = new ArrayList();

    private List<String> files = new ArrayList();

    private File baseDir;
    
    public FileSet(String baseDir) {
        this.baseDir = new File(baseDir);
    }

    public FileSet(File baseDir) {
        this.baseDir = baseDir;
    }

    public void addIgnorePattern(String mask) {
        ignoreMasks.add(new FileMask(mask));
    }

    public void addByMask(String mask) {
        masks.add(new FileMask(mask));
    }

    public void addDirectory(String directory) {
        directories.add(directory);
    }

    public void addFile(String file) {
        files.add(file);
    }

    /**
     * An ignored directory skips its whole subtree; only non-directories are added, and a
     * directory that is missing or cannot be listed contributes nothing.
     */
    private void getFiles(List<File> result, File dir) {
        File[] files = dir.listFiles();
        if(files!=null) {
            for (int i = 0; i < files.length; i++) {
                File curr = files[i];
                boolean masked = false;
                for (Iterator<FileMask> m = ignoreMasks.iterator(); m.hasNext();) {
                    FileMask currMask = m.next();
                    if(currMask.matches(curr.getName())) {
                        masked = true;
                        break;
                    }
                }
                if(!masked) {
                    if(curr.isDirectory()) {
                        getFiles(result, curr);
                    }
                    else {
                        result.add(curr);
                    }
                }
            }
        }
    }
    
    /**
     * Explicit files are checked against ignore masks only by their name and are not checked for
     * existence. Masks added through addByMask are matched relative to the base directory. Results
     * come back sorted by absolute path.
     */
    public List<File> getFiles() {
        List<File> result = new ArrayList();
        for (Iterator<String> i = files.iterator(); i.hasNext();) {
            String curr = i.next();
            File file = new File(baseDir, curr);
            boolean add = true;
            for (Iterator<FileMask> m = ignoreMasks.iterator(); m.hasNext();) {
                FileMask currMask = m.next();
                if(currMask.matches(file.getName())) {
                    System.out.println("Ignoring matched ("+currMask+") file: "+file.getName());
                    add = false;
                    break;
                }
            }
            if(add) {
                result.add(file);
            }
        }
        for (Iterator<String> i = directories.iterator(); i.hasNext();) {
            // The named directory itself is not checked against the ignore masks, only what it
            // contains.
            getFiles(result, new File(baseDir, i.next()));
        }
        for (Iterator<FileMask> i = masks.iterator(); i.hasNext();) {
            // Mask matches bypass the ignore masks and may include directories.
            result.addAll(i.next().getFiles(baseDir));
        }
        
        //clean out duplicates
        Map<String, File> dupeFilter = new TreeMap();
        // Keying a TreeMap by absolute path keeps one file per path, the last one added, in path
        // order; e.g. an explicit file a.txt that also lies under a listed directory appears once.
        for (Iterator<File> i = result.iterator(); i.hasNext();) {
            File file = i.next();
            dupeFilter.put(file.getAbsolutePath(), file);
        }
        
        return new ArrayList(dupeFilter.values());
    }

    public File getRootDir() {
        return baseDir;
    }
}
