/*
 * Keeps files and directories in a base directory within a byte limit. Each top-level entry is
 * tracked as a CachedItem (path, recursive size, last-modified time) in a map keyed by absolute
 * path, along with their running total. addToCache measures the source, evicts the oldest items
 * through freeUp when the new total would pass the limit, copies or moves the source into the base
 * directory and registers the result. registerExisting also lets subclasses add entries already on
 * disk, and clear deletes every tracked item.
 */
package ca.pelvirex.util.io;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Size limited cache of files and directories kept in a base directory.
 */

public class FileCache {
	private final static Logger log = Logger.getLogger(FileCache.class);

	private static final FileConfigurationEntry CFG_BASE_DIR = new FileConfigurationEntry("cacheDir", IOUtil.getTempDirectory(), false, "cache");

    private final Collection files = new ArrayList();

	private final int cacheSize = -1;

	/**
	 * The configured "cacheDir" directory is only a default; the constructor always replaces it
	 * with its argument.
	 */
	protected File baseDir = CFG_BASE_DIR.getFileValue();

	private final Map cachedItems;

	private long totalSize;

	private long maxSize;

	/**
	 * The given directory is made if missing and replaces the configured one.
	 */
	public FileCache(File baseDir, long sizeInBytes) {
		// mkdir makes only the last level, so when a parent is missing no directory is made and
		// the next check throws ConfigurationException.
		if(!baseDir.exists())
			baseDir.mkdir();
        if (!baseDir.isDirectory())
			throw new ConfigurationException(
					"The baseDir specified is not a directory: " + baseDir.getAbsolutePath());
        // A TreeMap keeps items in path order, which getRootFiles follows.
        cachedItems = new TreeMap();
        totalSize = 0;
        maxSize = 0;

		if(!baseDir.isDirectory()) throw new RuntimeException("Given file must be a directory: "+baseDir.getAbsolutePath());
		this.baseDir = baseDir;
		maxSize = sizeInBytes;
        log.info("Created cache in directory: " + baseDir.getAbsolutePath());
        printCacheInfo();
	}
	
    /**
	 * @return Returns the files.
	 */
	public File[] getRootFiles() {
        File[] result = new File[cachedItems.values().size()];
        int pos = 0;
        for (Iterator i = cachedItems.values().iterator(); i.hasNext();) {
            CachedItem curr = (CachedItem)i.next();
            result[pos++] = curr.file;
        }
		return result;
	}

	public void addToCache(File toAdd, boolean move) throws IOException {
		long required = new CachedItem(toAdd).sizeInBytes;
		// Eviction uses the source's size measured before copying; e.g. with a limit of 100 and 80
		// in use, a 30-byte item needs 110 and triggers freeUp(30).
		if(totalSize+required > maxSize) freeUp(required);
		log.info((move?"Moving ":"Coping ")+toAdd.getAbsolutePath()+" into cache ("+baseDir.getAbsolutePath()+")");
		File moved;
		// With move, each source file is deleted after it is copied, while the source directories
		// are left in place.
		if(toAdd.isDirectory()) moved=addDirectory(toAdd, baseDir, move);
		else moved = addFile(toAdd, baseDir, move);
		// Only the new top-level entry in baseDir is registered, and its size is measured again
		// from the copy.
		registerExisting(moved);
        printCacheInfo();
	}
    
    /**
     * Items are keyed by path; registering a path again replaces its item and its size.
     */
    protected void registerExisting(File toRegister) {
        CachedItem curr = new CachedItem(toRegister);
        CachedItem old = (CachedItem)cachedItems.put(toRegister.getAbsolutePath(), curr);
        if(old != null) totalSize-=old.sizeInBytes;
        totalSize+=curr.sizeInBytes;
        log.info("Registered "+toRegister.getAbsolutePath()+" in cache ("+baseDir.getAbsolutePath()+")");
    }
    
    protected void printCacheInfo() {
		// Usage is rounded to a whole percent, e.g. 50 of 200 bytes shows 25%.
		log.info("Cache status: " + totalSize + "/" + maxSize + " usage (" + Math.round(100*((double)totalSize / maxSize)) + "%)");		
	}
	
	
	/** Clears all data from the cache.
	 * 
	 */
	public void clear() {
        // Item delete removes files only, so the directories themselves stay on disk after
        // clearing.
        for (Iterator i = cachedItems.values().iterator(); i.hasNext();) {
            CachedItem curr = (CachedItem)i.next();
            curr.delete();
        }
        cachedItems.clear();
        totalSize = 0;
        printCacheInfo();
	}
    
	
	/**
	 * Evicts the oldest items first by lastModified. Stops once the freed size is strictly greater
	 * than required. Throws if the cache still cannot fit the new item; the evicted items stay
	 * deleted.
	 */
	private void freeUp(long required) throws IOException {
        log.info("Freeing up: "+required + " bytes.");
        List<CachedItem> byDate = new ArrayList<CachedItem>(cachedItems.values());
        byDate.sort((a, b) -> Long.compare(a.modified, b.modified));
        long found = 0;
        Collection toDel = new ArrayList();
        // E.g. items of 10, 20 and 40 bytes from oldest to newest with 25 required: found reaches
        // 10, then 30 > 25, so the first two are deleted and totalSize drops by 30.
        for (Iterator i = byDate.iterator(); i.hasNext();) {
            CachedItem curr = (CachedItem)i.next();
			found+=curr.sizeInBytes;
            toDel.add(curr);
            if(found > required) break;
        }
		
        for (Iterator i = toDel.iterator(); i.hasNext();) {
            CachedItem curr = (CachedItem)i.next();
            curr.delete();
            cachedItems.remove(curr.file.getAbsolutePath());
            totalSize-=curr.sizeInBytes;
        }

		// The check runs after deleting, so failure is decided by the same comparison as in
		// addToCache, even when every item was evicted.
		if(totalSize+required > maxSize) {
			throw new IOException("Could not free " + required + " bytes from cache.  A larger cache size is required.");
		}
        printCacheInfo();
	}
    
    /**
     * Size and time are read from disk when the item is built, so later changes to the files show
     * only once the path is registered again.
     */
    public class CachedItem {
        public File file;
        public long sizeInBytes = 0;
        public long modified;
        public CachedItem(File file) {
            this.file = file;
            calcSize(file);
			// For a directory this is the directory's own timestamp, not that of its newest file.
			modified = file.lastModified();
        }
        /**
         * Sums file lengths through all subdirectories; directory entries themselves add nothing.
         */
        private void calcSize(File currFile) {
			if(currFile.isDirectory()) {
				File[] files = currFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					File currChild = files[i];
					if((currChild.getName() != "."
							&& currChild.getName() != ".." )) calcSize(currChild);
				}
			}
			else {
				sizeInBytes+=currFile.length();
			}
        }
        public void delete() {
            delete(file);
        }
        /**
         * Only files are deleted; a failed delete is logged and the walk goes on.
         */
        private void delete(File currFile) {
            if (currFile.isDirectory()) {
				File[] files = currFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					File currChild = files[i];
					if((currChild.getName() != "."
							&& currChild.getName() != ".." )) delete(currChild);
				}
			}
			else {
				log.debug("Deleting: "+currFile.getAbsolutePath()+" "+currFile.length()+"b made available.");
				if(!currFile.delete()) log.warn("Could not delete: "+currFile.getAbsolutePath());
			}
        }
    }

	private File addFile(File toAdd, File dest, boolean move) throws IOException {
		log.debug("Adding: "+toAdd.getAbsolutePath());
        InputStream in = new FileInputStream(toAdd);
		File result = new File(dest, toAdd.getName());
        // An existing file of the same name in dest is overwritten.
        OutputStream out = new FileOutputStream(result);
        byte[] buffer = new byte[2000];
        int numRead = in.read(buffer);
		while (numRead > -1) {
			out.write(buffer, 0, numRead);
			numRead = in.read(buffer);
		}
		out.close();
		in.close();
		if(move) if(!toAdd.delete()) log.warn("Could not delete: "+toAdd.getAbsolutePath());
		return result;
	}

	private File addDirectory(File toAdd, File dest, boolean move) throws IOException {
		File newDir = new File(dest, toAdd.getName());
		// The result of mkdir is not checked, so an existing directory of the same name is merged
		// into.
		newDir.mkdir();
		File[] files = toAdd.listFiles();
		// listFiles returns null when the directory cannot be listed, and then nothing is copied.
		if(files!=null) for (int i = 0; i < files.length; i++) {
			File currFile = files[i];
			if (currFile.isFile())  addFile(currFile, newDir, move);
			else if(currFile.isDirectory()
					&& !currFile.getName().equals(".")
					&& !currFile.getName().equals(".."))   addDirectory(currFile, newDir, move );
		}
		return newDir;
	}
}
