/*
 * Base class for archive writers and readers: a file constructor opens a ZipOutputStream on the
 * target, while a stream constructor opens only a ZipInputStream, so each object either builds or
 * reads. All single-file add overloads funnel into add(prefix, file, listener), which skips
 * repeats and hands new entries to the subclass's doAdd; addAll and addAllIn work out a prefix for
 * each file before calling it. Listeners receive the nested event classes as progress reports.
 * Subclasses record added files in toDel when delete is set, and finish removes them, so finish
 * must come after all adds.
 */
package ca.pelvirex.util.compress;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.PropertiesUtil;
import ca.pelvirex.util.io.FileSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class ZipBasedCompressor {

	protected File dest;
	/**
	 * Sent once per buffer chunk while copying; pos is the running byte total for the entry and
	 * read is the size of the latest chunk.
	 */
	public static class TickEvent extends Event {
		public String adding;
		public long pos;
		public int read;
		public TickEvent(String name, long pos, int read) {
			this.adding = name;
			this.pos = pos;
			this.read = read;
		}
		public TickEvent(File toAdd, long total, int read) {
			this(toAdd.getName(), total, read);
		}
	}
	
	public static class AddFileEvent extends Event {
		public String added;
		public long size;
		
		public AddFileEvent(String name, long size) {
			this.added = name;
			this.size = size;
		}

		/**
		 * Reports the absolute path, whereas the File constructor of TickEvent reports only the
		 * bare name.
		 */
		public AddFileEvent(File toAdd, long size) {
			this(toAdd.getAbsolutePath(), size);
		}
		
	}
	
	public static class AddStartEvent extends Event {
		public long numFiles;
		public AddStartEvent(long numFiles) {
			this.numFiles = numFiles;
		}
	}
	
	public static class AddEndEvent extends Event{
		
	}
	
	public static class ExtractFileEvent extends Event {
		public File extracted;
		public ExtractFileEvent(File toExtract) {
			this.extracted = toExtract;
		}
	}
	
	public static class ExtractingFileEvent extends Event {
		public File extracting;

		public ExtractingFileEvent(File extracting) {
			this.extracting = extracting;
		}
		
	}
	
	public static class ExtractStartEvent extends Event {
		public int numEntries;

		/**
		 * Zip.extractTo passes -1 here when no count was precalculated.
		 */
		public ExtractStartEvent(int numEntries) {
			this.numEntries = numEntries;
		}
	}	
	
	public static class ExtractEndEvent extends Event {
	}

	
	protected boolean delete = false;
	/**
	 * Public and non-final, so a subclass such as Jar can swap in its own stream; stays null when
	 * built from an InputStream.
	 */
	public ZipOutputStream zipOut;
	protected ZipInputStream zipIn;
	protected List<File> toDel = new ArrayList<File>();
	
	/**
	 * A list of all paths (as full realitive path) on files that have been added
	 */
	private List<String> added = new ArrayList<String>();

	public ZipBasedCompressor(File asFile, boolean deleteAfterBuild) {
		this(asFile);
		this.delete = deleteAfterBuild;
	}
	
	public ZipBasedCompressor(File asFile) {
		this.dest = asFile;
		try {
			// FileOutputStream creates or truncates the target right away, before anything is
			// added.
			this.zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(asFile)));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unexpected", e);
		}
	}

	public ZipBasedCompressor(InputStream zipStream) {
		// dest is never set on this path, so getFile returns null.
		zipIn = new ZipInputStream(zipStream);
	}
	
	/**
	 * If this is set to true, the files added to the archive 
	 * will be deletde after the archive is built
	 */
	public void setDeleteFilesAfterBuild() {
		delete = true;
	}
	
	public void add(String prefix, File toAdd) throws IOException {
		add(prefix, toAdd, null);
	}
	
	public void add(File toAdd) throws IOException {
		add(null, toAdd, null);
	}

	public void add(File toAdd, Listener listener) throws IOException {
		add(null, toAdd, listener);
	}

	public void add(String prefix, File toAdd, Listener listener) throws IOException {
		
		/*
		 * if file hasn't been added yet, add it
		 * if the addition is made, record that the file was added
		 */
		if (!added.contains(prefix + "/" + toAdd.getName())) {
			// The key is prefix + "/" + name, with a null prefix giving "null/a.txt", so two
			// different files with the same name under the same prefix count as one and the second
			// is skipped. The key is recorded only after doAdd returns, so an add that throws can
			// be retried.
			doAdd(prefix, toAdd, listener);
			added.add(prefix + "/" + toAdd.getName());
		}
	}

	public abstract void doAdd(String prefix, File toAdd, Listener listener) throws IOException;
	
	/**
	 * Only deletes here; Jar and Zip call this first and then finish and close their output
	 * streams.
	 */
	public void finish() throws IOException {
		Iterator<File> i = toDel.iterator();
		
		while(i.hasNext()) {
			
			delete(i.next());
			
		}
		
	}
	
	protected void delete(File file) {
		// Children go first because a directory must be empty before File.delete can remove it.
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		
		file.delete();
	}

	/**
	 * Retreaves the file to where the archive is built
	 * @return
	 */
	public File getFile() {
		return dest;
	}

	public void addAll(List<File> files) throws IOException {
		this.addAll(files, null);
	}
	
	public void addAll(List<File> files, Listener listener) throws IOException {
		this.addAll(new File("."), files, listener);
	}

	public void addAll(File relativeRoot, List<File> files, Listener listener) throws IOException {
		String pwd = relativeRoot.getAbsolutePath(); 
		pwd = pwd.substring(0, pwd.length() - 1);
		
		if (listener != null) {
			listener.onEvent(this, new AddStartEvent(files.size()));	
		}		
		
		// With root "/w" and a "/" separator, "/w/src/a/B.java" gives "src/a/B.java" after
		// skipping the root and its separator, then prefix "src/a"; "/w/C.txt" has no separator
		// left and goes in at top level.
		int prefixLen = relativeRoot.getAbsolutePath().length();		
		
		Iterator<File> i = files.iterator();
		
		while(i.hasNext()) {
			File curr = i.next();
			
			if (curr.getAbsolutePath().startsWith(relativeRoot.getAbsolutePath())) {
				String prefix = curr.getAbsolutePath().substring(prefixLen + 1);
				
				if (prefix.contains(PropertiesUtil.FILE_SEPARATOR)) {
					int pos = prefix.lastIndexOf(PropertiesUtil.FILE_SEPARATOR);
					prefix = prefix.substring(0, pos);
					
					add(prefix, curr, listener);
				} else {
					add(curr, listener);
				}
				
			} else {
				// Files outside the root keep no directory path and are added at top level.
				add(curr, listener);
			}
			
		}
		
	}
	
	/**
	 * Recursively sums file lengths under a directory; anything that is neither file nor directory
	 * counts as 0.
	 */
	private long calcBytes(File file) {
		if (file.isFile()) {
			return file.length();
		} else if (file.isDirectory()) {
			long total = 0;
			File[] files = file.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				total += calcBytes(files[i]);
			}
			
			return total;
		}
		
		return 0;
	}

	/**
	 * Adds every entry of toAddDir, with paths taken relative to the
	 * working directory
	 * @param toAddDir
	 * @param listener
	 * @throws IOException
	 */
	public void addAllIn(File toAddDir, Listener listener) throws IOException {
		File[] files = toAddDir.listFiles();
		
		List<File> toAdd = new ArrayList<File>();
		
		for (int i = 0; i < files.length; i++) {
			toAdd.add(files[i]);
		}
		
		// The working directory serves as the root, so entry paths follow where toAddDir sits
		// relative to it.
		addAll(toAdd, listener);
	}

	public void addAll(FileSet contents, Listener listener) throws IOException {
		// The FileSet's root directory becomes the base that entry prefixes are cut from.
		addAll(contents.getRootDir(), contents.getFiles(), listener);
	}

	/**
	 * name is used as the full entry path, with no prefix handling or duplicate check.
	 */
	public abstract void add(String name, FileInputStream fromStream, Listener listener) throws IOException;
	
	public void add(String name, FileInputStream fromStream) throws IOException {
		add(name, fromStream, null);
	}
	
}
