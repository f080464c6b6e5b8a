/*
 * Collects the files and directory summaries bound for one medium and tracks how many bytes remain
 * free of the capacity given at construction. getFiles returns a new list with every summary's
 * files first, followed by the loose files.
 */
package ca.pelvirex.burninate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSet {

    public FileSet(long len) {
        mediaSize = len;
        remaining = len;
    }
    public long remaining;
    public List<DirSummary> dirs = new ArrayList<DirSummary>();
    public List<File> files = new ArrayList<File>();
    private long mediaSize;
    private long total = 0;

    public List<File> getFiles() {
        List<File> out = new ArrayList<File>();
        for (DirSummary d: dirs) {
            d.getFiles(out);
        }
        out.addAll(files);
        return out;
    }

    public long getTotalSize() {
        return total;
    }

    public void add(DirSummary summ) {
        dirs.add(summ);
        this.remaining -= summ.total;
    }

    public void add(File f) {
        files.add(f);
        this.remaining -= f.length();
        this.total += f.length();
    }

}
