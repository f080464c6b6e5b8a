package ca.pelvirex.util.compress;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.util.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Works in one of two modes: the file constructors write through zipOut, and the stream
 * constructor reads through zipIn. Calling the wrong methods for the mode hits a null stream.
 */
public class Zip extends ZipBasedCompressor {
	
	private byte[] buff = new byte[1024];
	private InputStream srcStream;
	private boolean precalcDone = false;
	
	/**
	 * Creates a zip file at the given location
	 * @param asFile
	 * @param deleteAfterBuild if set to true, all the files added to the zip will be
	 * deleted after build
	 */
	public Zip(File asFile, boolean deleteAfterBuild) {
		this(asFile);
		this.delete = deleteAfterBuild;
	}
	
	public Zip(File asFile) {
		super(asFile);
	}

	public Zip(InputStream zipStream) {
		super(zipStream);
		srcStream = zipStream;
	}

	@Override
	public void doAdd(String prefix, File toAdd, Listener listener) throws IOException {
		if (prefix == null)
			prefix = "";
		
		// The separator is PropertiesUtil.FILE_SEPARATOR (none at the top), and the replace only
		// removes the doubling that happens when the prefix already ends with it.
		String fileName = prefix.length() == 0 ? toAdd.getName() : prefix + PropertiesUtil.FILE_SEPARATOR + toAdd.getName();
		
		fileName = fileName.replace("//", "/");
		
		System.out.println("Adding: " + fileName);
		
		// Unlike Jar, directories also get an entry, named with a trailing slash.
		ZipEntry entry = new ZipEntry(toAdd.isDirectory() ? fileName + "/" : fileName);
		
		zipOut.putNextEntry(entry);
		
		if (toAdd.isDirectory()) {

			// For a prefix "a" and directory "b" the children get the prefix "a/b".
			prefix = fileName;
						
			File[] files = toAdd.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				add(prefix, files[i], listener);
			}
		} else {
			InputStream in = new BufferedInputStream(new FileInputStream(toAdd));
			
			int read = in.read(buff);
			long total = 0;
			while(read > 0) {
				zipOut.write(buff, 0, read);
				
				if (listener != null) {
					total += read;
					listener.onEvent(this, new TickEvent(toAdd, total, read));
				}
				
				read = in.read(buff);
			}
			
			zipOut.flush();
			
			in.close();
			
			System.out.println("Added: " + toAdd.getAbsolutePath());
			
			// send add file event
			if (listener != null) {
				listener.onEvent(this, new AddFileEvent(toAdd, total));
			}
		}
		
		// The entry is closed only after recursion. Each nested putNextEntry in add() implicitly
		// closes the current entry first, so this close applies to whichever entry is open at the
		// time.
		zipOut.closeEntry();
		
		if (delete) {
			toDel.add(toAdd);
		}
		
	}

	@Override
	public void finish() throws IOException {
		super.finish();
		zipOut.flush();
		zipOut.finish();
		zipOut.close();
	}

	/**
	 * Counts the entries of the given zip stream and reports them as an ExtractStartEvent
	 */
	public void precalcContents(InputStream src, Listener listener) throws IOException {
		// Reads src to the end and then closes it. It must be a different stream from the one
		// passed to the constructor, or extractTo will find nothing left.
		ZipInputStream zipIn = new ZipInputStream(src);
		ZipEntry currEntry = zipIn.getNextEntry();
		
		int numEntries = 0;
		
		while(currEntry != null) {
			numEntries++;
			zipIn.closeEntry();
			currEntry = zipIn.getNextEntry();
		}
		
		// raise number of entries
		listener.onEvent(this, new ExtractStartEvent(numEntries));
		
		precalcDone = true;
		
		zipIn.close();
		
	}

	public void extractTo(File extractDir, Listener listener) throws IOException {
		
		// -1 tells the listener the entry count is unknown.
		if (!precalcDone && listener != null) {
			// raise number of entries with unknown value
			listener.onEvent(this, new ExtractStartEvent(-1));
		}		
		
		ZipEntry currEntry = zipIn.getNextEntry();
		long total = 0;
		
		while(currEntry != null) {
			File currOutFile = new File(extractDir, currEntry.getName());
			// refuse entries that would be written outside of extractDir
			if (!currOutFile.getCanonicalPath().startsWith(extractDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Entry outside of target directory: " + currEntry.getName());
			}
			File parent = currEntry.isDirectory() ? currOutFile : currOutFile.getParentFile();
			
			if (!parent.exists() && (!parent.mkdirs())) {
				throw new IOException("Could not create directory: " + currOutFile.getParentFile().getAbsolutePath());
			}
			
			if (listener != null) {
				listener.onEvent(this, new ExtractingFileEvent(currOutFile));
			}
			
			System.out.println("Extracting: " + currEntry.getName());
			
			if (currEntry.isDirectory()) {
				zipIn.closeEntry();
				currEntry = zipIn.getNextEntry();
				continue;
			}
			
			BufferedOutputStream currOut = new BufferedOutputStream(new FileOutputStream(currOutFile));
			int read = zipIn.read(buff);
			
			// Unlike the add loops, this copies until -1, so zero-byte reads do not end it early.
			while(read > -1) {
				currOut.write(buff, 0, read);
				
				read = zipIn.read(buff);

				
			}
			System.out.println();
			currOut.flush();
			currOut.close();
			
			zipIn.closeEntry();
						
			if (listener != null) {
				listener.onEvent(this, new ExtractFileEvent(currOutFile));
			}

			currEntry = zipIn.getNextEntry();
		}
		
		if (listener != null) {
			listener.onEvent(this, new ExtractEndEvent());
		}
		
		zipIn.close();
	}

	@Override
	public void add(String name, FileInputStream fromStream, Listener listener) throws IOException {
		
		System.out.println("Adding: " + name + " from input stream");
		
		ZipEntry entry = new ZipEntry(name);
		
		zipOut.putNextEntry(entry);
		
		InputStream in = new BufferedInputStream(fromStream);
		int read = in.read(buff);
		long total = 0;
		while(read > 0) {
			zipOut.write(buff, 0, read);
			
			if (listener != null) {
				total += read;
				listener.onEvent(this, new TickEvent(name, total, read));
			}
			
			read = in.read(buff);
			
		}
		
		zipOut.flush();
		
		in.close();
		
		System.out.println("Added: " + name + " from stream");
		
		// send add file event
		if (listener != null) {
			listener.onEvent(this, new AddFileEvent(name, total));
		}
		
		zipOut.closeEntry();
		
	}
}
