/*
 * Builds a tree of directory summaries with byte totals, skipping hidden entries and entries named
 * offline, and packs the tree into disc-sized sets. The constructor recurses into subdirectories,
 * keeping children in descending order of total and files in path order. reduceToSets repeatedly
 * fills a new FileSet from whole top-level subdirectories and top-level files that fit, deducting
 * each from the totals. It stops once a set comes out empty or less than half full. main prints
 * such a split for a given directory.
 */
package ca.pelvirex.burninate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DirSummary implements SizeChunker {

	private File dir;
	// keyed by absolute path, kept sorted
	private Map<String,File> files = new TreeMap<String,File>();
	private List<DirSummary> dirs = new ArrayList<DirSummary>();
	/**
	 * Bytes in this directory's own files.
	 */
	private long fileTotal;
	/**
	 * Own files plus every subdirectory's total; reduced as entries are taken into sets.
	 */
	long total;
	private DirSummary parent;
	/**
	 * Sequence number drawn from the static counter at construction.
	 */
	private int id = idcount++;

	private static int idcount = 0;

	public DirSummary(File dir) {
		this(dir,null);
	}
	
	public DirSummary(File dir, DirSummary parent) {
		this.dir = dir;
		this.parent = parent;
		File[] files = dir.listFiles();
		// An unreadable directory lists as null and counts as empty.
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File curr = files[i];
			if (curr.isFile()) {
				// Hidden files are skipped, as is a regular file named offline.
				if (curr.getName().startsWith(".")) {
					Burninator.spew("Ignoring hidden file: "
							+ curr.getAbsolutePath());
				} else if (curr.getName().equals("offline")) {
					Burninator.spew("Ignoring offine directory: "
							+ curr.getAbsolutePath());
				} else {
						this.files.put(curr.getAbsolutePath(),curr);
						fileTotal += curr.length();
						total += curr.length();
				}
			} else if (curr.isDirectory()) {
				if (curr.getName().startsWith(".")) {
					Burninator.spew("Ignoring hidden directory: "
							+ curr.getAbsolutePath());
				} else if (curr.getName().equals("offline")) {
					// holds what earlier runs burned
					Burninator.spew("Ignoring offine directory: "
							+ curr.getAbsolutePath());
				} else {
					DirSummary summ = new DirSummary(curr);
					// find the right position to add this dir to maintain
					// dirs ordered by size
					for (int j = 0; j < dirs.size(); j++) {
						DirSummary c = dirs.get(j);
						if (c.total < summ.total) {
							dirs.add(j, summ);
							break;
						}
					}
					// An entry not placed by the loop is the smallest, or the list was empty, so
					// it is appended.
					if (!dirs.contains(summ)) {
						dirs.add(summ);
					}
						total += summ.total;
				}
			}

		}

	}

	/**
	 * Appends subdirectory files depth-first, largest subdirectory first, then this directory's
	 * files in path order, and returns out.
	 */
	public Collection<? extends File> getFiles(List<File> out){
		for(DirSummary d:dirs){
			d.getFiles(out);
		}
		out.addAll(files.values());
		
		return out;
	}

	public List<FileSet> reduceToSets(long len) {
		List<FileSet> results = new ArrayList<FileSet>();

		FileSet curr = removeSet(len);

		while (curr != null) {
			results.add(curr);
			Burninator.spew("--- disc size: "+Burninator.lengthToString(len-curr.remaining)+" remaining: "+Burninator.lengthToString(total));
			curr = removeSet(len);
		}
		return results;
	}

	/**
	 * With a capacity of 4600000000, a set filled to 2000000000 is below 2300000000, so null ends
	 * packing and those files stay unburned.
	 */
	private FileSet removeSet(long len) {
		FileSet set = new FileSet(len);
		removeToSet(this, set);

		// stop when nothing was added or the set is less than half full
		if(len - set.remaining == 0){
			return null;
		}
		if (len - set.remaining < len/2) {
			Burninator.spew("Only "+Burninator.lengthToString(len - set.remaining)+" left, leaving.");
			return null;
		}
		return set;
	}

	/**
	 * Works only on curr's direct children: first whole subdirectories, largest first, then files,
	 * each taken if strictly smaller than the space left at that moment. Removal happens after
	 * each loop because changing a collection while iterating it throws
	 * ConcurrentModificationException.
	 */
	private void removeToSet(DirSummary curr, FileSet set) {

		List<DirSummary> toRemove = new ArrayList<DirSummary>();
		for (DirSummary summ : curr.dirs) {
			if (summ.total < set.remaining) {
				set.add(summ);
				toRemove.add(summ);
				Burninator.spew("Added Dir: " + summ.dir.getAbsolutePath() + " ("
						+ Burninator.lengthToString(summ.total) + ")");
			}
		}

		curr.removeAllDirs(toRemove);
		List<File> toRemoveF = new ArrayList<File>();
		for (File f : curr.files.values()) {
			if (f.length() < set.remaining) {
				set.add(f);
				toRemoveF.add(f);
				Burninator.spew("Added File: " + f.getAbsolutePath() + " ("
						+ Burninator.lengthToString(f.length()) + ")");
			}
		}
		curr.removeAllFiles(toRemoveF);

	}

	private void removeAllFiles(List<File> toRemoveF) {
		for (File f : toRemoveF) {
			removeFile(f);
		}
	}

	/**
	 * Deducts the file's length from this summary and every ancestor reached through getParent.
	 */
	private void removeFile(File f) {
		total -= f.length();
		fileTotal -= f.length();
		files.remove(f.getAbsolutePath());
		DirSummary parent = getParent();
		while (parent != null) {
			parent.total -= f.length();
			parent = parent.getParent();
		}
	}

	private void removeAllDirs(List<DirSummary> toRemove) {
		for (DirSummary d : toRemove) {
			removeDir(d);
		}
	}

	/**
	 * Deducts the child's total from this summary and drops the child from dirs.
	 */
	private void removeDir(DirSummary dirSummary) {
		total -= dirSummary.total;
		dirs.remove(dirSummary);

		DirSummary parent = dirSummary.getParent();
		while (parent != null) {
			parent.total -= dirSummary.total;
			parent = dirSummary.getParent();
		}

	}

	public DirSummary getParent() {
		return parent;
	}


	/**
	 * Prints the sets for the given directory and reports any file that appears in more than one
	 * set.
	 */
	public static void main(String[] args) {
		String dir = ".";
		if (args.length > 0) {
			dir = args[0];
		}
		File root = new File(dir).getAbsoluteFile();

		DirSummary rootSumm = new DirSummary(root);
		Burninator.spew("To burn: " + rootSumm.total);

		// reduce this dir to sets of 4400000000 bytes
		List<FileSet> sets = rootSumm.reduceToSets(4400000000L);

		String pwdStr = root.getAbsolutePath();
		int pwdLen = pwdStr.length();
		int count = 0;
		List<File> added = new ArrayList<File>();
		for (FileSet s : sets) {
			List<File> files = s.getFiles();
			Burninator.spew("Files for: " + (count++) + " remaining: "+s.remaining);
			for (File f : files) {
				if (added.contains(f)) {
					System.err.println("!! already added: " + f.getAbsolutePath());
				} else {
					Burninator.spew("\t" + f.getAbsolutePath().substring(pwdLen + 1));
					added.add(f);
				}
			}
		}

	}

}
