/*
 * Extends the size-limited file cache so that entries in its base directory are registered from
 * file alteration monitor events. The constructor has the FAM connection watch the base directory
 * and starts a daemon thread that passes every event to reportEvent. Exists events register the
 * entry through registerExisting, EndExist logs the cache status, and other codes are only logged
 * at debug level, named by formatEvent.
 */
package ca.pelvirex.util.io;

import com.arosii.io.fam.FAM;
import com.arosii.io.fam.FAMConnection;
import com.arosii.io.fam.FAMEvent;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * File cache which registers existing files through FAM directory monitoring.
 */
public class FAMFileCache extends FileCache {
	private static final Logger log = Logger.getLogger(FAMFileCache.class);
    /**
     * Field initializers run after the FileCache constructor returns, so the connection is open by
     * the time this constructor body calls monitorDirectory.
     */
    private FAMConnection conn = FAM.open(); 

    public FAMFileCache(File baseDir, long sizeInBytes) {
        super(baseDir, sizeInBytes);
        conn.monitorDirectory(baseDir.getAbsolutePath());
        // Events are handled on a separate daemon thread that loops forever and calls
        // registerExisting concurrently with other cache calls.
        Thread t = new Thread(new MonitorThread());
        t.setDaemon(true);
        t.start();
    }
    
    private void reportEvent(FAMEvent event) {
        if(event.getCode() == FAM.Exists) {
            // An event whose filename equals the base directory's absolute path is skipped, so the
            // directory is not registered as an item of itself; other names are resolved under
            // baseDir.
            if(!event.getFilename().equals(baseDir.getAbsolutePath())) {
                File src = new File(baseDir, event.getFilename());
                registerExisting(src);
            }
        }
        else if(event.getCode() == FAM.EndExist) {
            printCacheInfo();
        }
        else {
            log.debug("Unhandled FAMEvent:" + formatEvent(event));
        }
    }
    
    /**
     * A code not listed below gives empty parentheses, e.g. "file: x code: n ()".
     */
    private String formatEvent(FAMEvent event) {
        String result = "file: "+ event.getFilename() + " code: " + event.getCode()+" (";
        if(event.getCode() == FAM.Acknowledge) {
            result+="acknowledge";
        }
        else if(event.getCode() == FAM.Changed) {
            result+="changed";
        }
        else if(event.getCode() == FAM.Created) {
            result+="created";
        }
        else if(event.getCode() == FAM.Deleted) {
            result+="deleted";
        }
        else if(event.getCode() == FAM.EndExist) {
            result+="end exists";
        }
        else if(event.getCode() == FAM.Exists) {
            result+="exists";
        }
        else if(event.getCode() == FAM.Moved) {
            result+="moved";
        }
        else if(event.getCode() == FAM.StartExecuting) {
            result+="start executing";
        }
        else if(event.getCode() == FAM.StopExecuting) {
            result+="stop executing";
        }
        return result+")";
    }
    
    class MonitorThread implements Runnable {
        public void run() {
            // The loop has no exit; an exception thrown from nextEvent or reportEvent ends the
            // thread, and monitoring stops with it.
            while(true) {
                reportEvent(conn.nextEvent());
            }
        }
    }
}
