/*
 * Moves the files found under a root directory's subdirectories up into the root, naming each by
 * its relative directory path with slashes turned into hyphens, then tries to delete each
 * directory it has walked. main waits for one read from standard input as a confirmation, then
 * passes each top-level subdirectory to the recursive collapse. The same root is passed all the
 * way down, so every prefix is relative to it.
 */
package ca.pelvirex.util;

import java.io.File;
import java.io.IOException;

public class Collapse {

    public static final void main(String[] args) {
        File root = new File(args.length > 0 ? args[0] : ".");
        System.out.println("About to collapse all files in: " + root.getAbsolutePath());
        System.out.println("Hit enter to continue.");
        try {
            System.in.read();
        } catch (IOException e) {
            throw new RuntimeException("IOException", e);
        }
        File[] files = root.listFiles();
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            if (curr.isDirectory()) {
                collapse(root, curr);
            }
        }
    }

    private static void collapse(File root, File dir) {
        File[] files = dir.listFiles();
        // The prefix is the directory path after the root path and its separator: for root /data
        // and directory /data/a/b it is a/b, which becomes a-b, so file x.txt is moved to
        // /data/a-b-x.txt.
        String prefix = dir.getAbsolutePath().substring(root.getAbsolutePath().length() + 1,
                dir.getAbsolutePath().length());
        prefix = prefix.replaceAll("/", "-");
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            if (curr.isDirectory()) {
                collapse(root, curr);
            } else {
                curr.renameTo(new File(root, prefix + "-" + curr.getName()));
                System.out.println("Renamed to: " + (prefix + "-" + curr.getName()));
            }
        }
        // This runs after all children are handled, so nested directories are attempted first;
        // delete only succeeds on an empty directory, yet the message prints either way.
        dir.delete();
        System.out.println("Deleted: " + dir.getAbsolutePath());
    }

}
