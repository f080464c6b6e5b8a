package ca.pelvirex.util.io;

import java.io.File;

/** Provides safe writing to a file.  Once writing is finished @see {@link #commit()}
 * will attempt to replace the existing version of the file.  If {@link #commit()} is not 
 * called at the end then file writing has been a failure.
 */
public class SafeWriteFile {

	private File safe;
	private File wrapped;
	private boolean makeBackup = true;

	public SafeWriteFile(File wrapped)  {
		this(wrapped, true);
	}

	public SafeWriteFile(File wrapped, boolean makeBackup)  {
		this.wrapped = wrapped;
		this.makeBackup = makeBackup;
		// The temporary file sits next to the target as name.tmp, so both renames stay in the same
		// directory.
		safe = new File(wrapped.getParentFile(), wrapped.getName()+".tmp");
	}
	
	/**
	 * Replaces the target with the .tmp file. The old file is renamed to name.bak or deleted
	 * first. An earlier .bak is deleted before that, since an existing target stops a rename on
	 * some platforms. Rename results are ignored, so a failure leaves the files wherever they
	 * ended up.
	 */
	public void commit() {
		//rename old file w/ back up
		String oldName = wrapped.getName();
		if(makeBackup) new File(wrapped.getParentFile(), oldName+".bak").delete();
		if(makeBackup) wrapped.renameTo(new File(wrapped.getParentFile(), oldName+".bak"));
		else wrapped.delete();
		//rename new file to old name
		safe.renameTo(new File(wrapped.getParentFile(), oldName));
	}
	
	public File getFile() {
		return safe;
	}

	public void rollback() {
		safe.delete();
	}
}
