/*
 * Matches file names against a regular expression. getFiles splits the mask at
 * PropertiesUtil.FILE_SEPARATOR and takes every part before the last as a literal directory name
 * to descend into. It then lists the entries of the final directory whose lowercased names match
 * the last part. matches applies the whole mask to one lowercased name.
 */
package ca.pelvirex.util.io;

import ca.pelvirex.util.PropertiesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileMask {
    private String mask;

    private Pattern simplePattern;

    public FileMask(String mask) {
        this.mask = mask;
        // Compiling here makes a mask that is not a valid regular expression fail at construction
        // with PatternSyntaxException.
        simplePattern = Pattern.compile(mask);
    }

    public String toString() {
        return mask;
    }

    public List<File> getFiles() {
        return getFiles(new File("."));
    }

    /** The matching files, with the mask taken relative to baseDir. */
    public List<File> getFiles(File baseDir) {
        List<File> result = new ArrayList();
        match(result, baseDir, mask);
        return result;
    }

    private void match(List<File> result, File pwd, String mask) {
        int dirPos = mask.indexOf(PropertiesUtil.FILE_SEPARATOR);
        // E.g. with the mask lib, then the separator, then .*\.jar, this descends into lib and
        // matches its entries, so Foo.JAR matches as foo.jar; a missing lib adds nothing.
        if (dirPos > -1) { // has dir
            String dir = mask.substring(0, dirPos);
            File newDir = new File(pwd, dir);
            if (newDir.exists() && newDir.isDirectory()) {
                match(result, newDir, mask.substring(dirPos + 1));
            }
        }
        else {
            final Pattern p = Pattern.compile(mask);
            File[] files = pwd.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Matching entries of any kind, directories included, are kept, and nothing
                    // below pwd is searched.
                    return p.matcher(name.toLowerCase()).matches();
                }
            });
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                result.add(file);
            }
        }
    }

    /** Checks whether the given filename matches this mask; the name is lowercased as in getFiles.
     */
    public boolean matches(String name) {
        return simplePattern.matcher(name.toLowerCase()).matches();
    }
}
