package ca.pelvirex.util.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Command-line tool that replaces every occurrence of one string with another in all files below
 * the current directory.
 */
public class RecursiveReplace {

    public static void main(String[] args) {
    	// Both the search string and the replacement are required; extra arguments are ignored.
    	if(args.length < 2) {
    		System.out.println("Error, expected two arguments.");
    		System.out.println("Usage: " + RecursiveReplace.class.getName() + " [toreplace] [replacewith]");
    		System.exit(-1);
    	}
    	String toReplace = args[0];
    	String replaceWith = args[1];
    	File pwd = new File(".");
    	try {
	        replaceIn(pwd, toReplace, replaceWith);
        } catch (IOException e) {
	        e.printStackTrace();
	        System.exit(-2);
        }
    }
    
    private static void replaceIn(File pwd, String toReplace, String replaceWith) throws IOException {
    	// Guards the recursion: a directory link that loops back would otherwise recurse until the
    	// stack ran out.
    	if(pwd.getAbsolutePath().length() > 500) {
    		throw new RuntimeException("Path too deep... loop in: " + pwd.getAbsolutePath());
    	}
    	// Visits every entry, including hidden files and binary files, which are read and written
    	// as text lines.
    	File[] files = pwd.listFiles();
    	if(files == null) {
    		// An unreadable directory is skipped, and the rest of the tree is still processed.
    		System.out.println("Could not read: " + pwd.getAbsolutePath());
    		return;
    	}
    	for(int i=0; i<files.length; i++) {
    		final File curr = files[i];
    		String read;
    		if(!(curr.isDirectory())) {
    			boolean found = false;
    			// Scan file to see if replacing is even necessary
    			BufferedReader in = new BufferedReader(new FileReader(curr));
    			// A first read-only pass, so files without a match are never rewritten and keep
    			// their timestamps.
    			read = in.readLine();
    			while(read != null) {
    				if(read.contains(toReplace)) {
    					found = true;
    					break;
    				}
    				read = in.readLine();
    			}
    			in.close();
    			if(found) {
    				in = new BufferedReader(new FileReader(curr));
            		// The new content goes to a temporary file beside the original (same file
            		// system, so the rename lands) and replaces it once the whole file is written.
            		File t = File.createTempFile("replace", ".txt", curr.getAbsoluteFile().getParentFile());
            		try {
            			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(t)));
            			read = in.readLine();
            			int lines = 0;
            			while(read != null) {
            				if(read.contains(toReplace)) {
            					// Replaces every occurrence on the line, not just the first;
            					// "lines" counts changed lines, not occurrences.
            					read = read.replace(toReplace, replaceWith);
            					lines++;
            				}
            				// println writes the platform line separator, so line endings may
            				// change and a final newline is always added.
            				out.println(read);
            				read = in.readLine();
            			}
            			if(lines > 0) {
	            			System.out.println(
	            					"Updated " + lines + " lines in: " + 
	            					curr.getAbsolutePath() );
            			}
            			out.flush();
    					out.close();
    					// The original is closed first, as an open file can't be replaced everywhere.
    					in.close();
    					// The temporary file takes the original's name, or the move throws; the delete
    					// in the finally block then removes only what is left under the temporary name.
    					Files.move(t.toPath(), curr.toPath(), StandardCopyOption.REPLACE_EXISTING);
            		} finally {
    					t.delete();
            			in.close();
    				}
    			}
    		} else {
    			// Subdirectories are handled depth-first with the same arguments.
    			replaceIn(curr, toReplace, replaceWith);
    		}
    	}
    }

}
