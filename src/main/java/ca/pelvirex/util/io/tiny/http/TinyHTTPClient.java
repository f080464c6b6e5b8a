/*
 * Fetches URLs with GET and keeps a per-host disk cache of response bodies, returning each
 * response with its body read from the cached file. An in-memory map from host to a
 * URL-to-CacheKey map is loaded lazily from each host directory's serialized data file. A shutdown
 * hook writes it back, so entries added during a run persist only when the JVM shuts down
 * normally. The request is still sent each time, because status, headers and Last-Modified come
 * from the connection. A URL is fetched again when it has no entry, its file is missing or empty,
 * or its Last-Modified differs from the stored one.
 */
package ca.pelvirex.util.io.tiny.http;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TinyHTTPClient {
    
    
    /**
     * Root of the cache; each host gets a subdirectory under it.
     */
    public static final FileConfigurationEntry CFG_CACHE_DIR = 
        new FileConfigurationEntry("cacheDir", "{$RootDir}/.httpCache", 
                "Directory for cached requests.");
    /**
     * Name of the serialized host map inside each host directory.
     */
    private static final String DATA_FILE = "cache.data";

    private static final Logger log = Logger.getLogger(TinyHTTPClient.class);

    /**
     * Writes every host map held in memory to its host directory's data file with Java
     * serialization, creating directories as needed. A write error is logged, and the remaining
     * hosts are still written.
     */
    public static class CacheWriter implements Runnable{

        @Override
        public void run() {
            for (Iterator<String> i = cachesByHost.keySet().iterator(); i.hasNext();) {
                String host = i.next();
                Map<URL,CacheKey> hostCache = cachesByHost.get(host);
                if (hostCache != null) {
                    File hostCacheDir = new File(CFG_CACHE_DIR.getFileValue(), host);
                    if (!hostCacheDir.exists()){
                        hostCacheDir.mkdirs();
                    }
                    File cacheFile = new File(hostCacheDir,DATA_FILE);
                    
                    try {
                        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile));
                        out.writeObject(hostCache);
                        out.flush();
                        out.close();
                        log.debug("Wrote cache for: " + host + " to " + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        log.warn("Error occured writing cache to disk", e);
                    }
                }                
            }            
        }
        
    }

    /**
     * Serializable so that CacheWriter can write the host maps. modified is the source's
     * Last-Modified at fetch time, file is the cache file's name within the host directory, and
     * lastHit is when the entry was stored or refreshed.
     */
    public static class CacheKey implements Serializable {
        public long modified = 0;
        public long lastHit = 0;
        public URL url; 
        public String file;
        
        public CacheKey(long modified, URL url, String file) {
            this.modified = modified;
            this.url = url;
            this.file = file;
            stamp();
        }
        
        public void stamp() {
            // Milliseconds since the epoch.
            this.lastHit = new Date().getTime();
        }
    }

    /**
     * Static state shared by get and CacheWriter; a host appears here only after its first request
     * in this run.
     */
    private static Map<String,Map<URL,CacheKey>> cachesByHost = new HashMap<String,Map<URL,CacheKey>>();

    static {
        // Registered once when the class loads, so the caches are saved at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(new CacheWriter()));
    }

    public static HTTPResponse get(URL src) throws IOException {
        return get(src, null);
    }

    public static HTTPResponse get(URL src, Map<String, String> headers) throws IOException {
        log.debug("GETting from URL: " + src);
        HttpURLConnection conn = (HttpURLConnection) src.openConnection();
        // A 30-second read timeout; no connect timeout is set here.
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        if (headers != null && !headers.isEmpty()) {
            // Each map entry becomes a request header, e.g. Accept mapped to text/html.
            for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                conn.setRequestProperty(""+key, headers.get(key));            
            }
        }

        return getCacheItem(src, conn);
    }

    private static HTTPResponse getCacheItem(URL src, HttpURLConnection conn) throws IOException {
        // If the host directory is missing and cannot be created, the response comes straight from
        // the connection, without caching.
        File cacheDir = new File(CFG_CACHE_DIR.getFileValue(), src.getHost());
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                log.error("Error creating cache dir, bypassing cache: " + cacheDir.getAbsolutePath());
                return new HTTPResponse(conn);
            }
        }
        
        Map<URL,CacheKey> hostCache = cachesByHost.get(src.getHost());
        if (hostCache == null) {
            log.debug("Host cache not found in memory for host: " + src.getHost());
            File hostCacheFile = new File(cacheDir, DATA_FILE);
            
            if (hostCacheFile.exists()) {
                try {
                    log.debug("Cache file found, reading: " + hostCacheFile.getAbsolutePath());
                    // Loads the map that CacheWriter wrote; the cast is unchecked.
                    hostCache = (Map<URL,CacheKey>) new ObjectInputStream(new FileInputStream(hostCacheFile)).readObject();
                } catch (ClassNotFoundException e) {
                    log.error("ClassNotFound when loading cache, invalidating cache.");
                    // An unreadable data file clears every file in the host directory, and this
                    // request bypasses the cache. The host is not put in memory, so the next
                    // request finds no data file and starts with an empty map.
                    File[] contents = hostCacheFile.getParentFile().listFiles();
                    for (int i=0; i<contents.length; i++) {
                        contents[i].delete();
                    }
                    return new HTTPResponse(conn);
                } catch (IOException e) {
                    log.error("IOException when loading cache, invalidating cache.");
                    File[] contents = hostCacheFile.getParentFile().listFiles();
                    for (int i=0; i<contents.length; i++) {
                        contents[i].delete();
                    }
                    return new HTTPResponse(conn);
                }
            } else {
                log.debug("No cache file found, new will be created.");
                hostCache = new HashMap<URL,CacheKey>();
            }
            cachesByHost.put(src.getHost(), hostCache);            
        }
                
        // getLastModified is 0 when the server sends no Last-Modified header, so such URLs compare
        // equal after their first fetch and are served from the file.
        long srcLastModified = conn.getLastModified();
        
        CacheKey key = hostCache.get(src);
        File cacheFile = null;
        if (key == null) {
            
            //A new URL, grab it and cache it.
            cacheFile = createCacheFile(cacheDir, src);
            log.debug("A new URL, grabbing to cache: " + cacheFile.getAbsolutePath());
            readToCacheFile(conn, cacheFile);
            
            hostCache.put(src, new CacheKey(srcLastModified, src, cacheFile.getName()));
            
        } else {
            cacheFile = new File(cacheDir, key.file);
            // Fetch again when the file is gone, the source date changed, or the file is empty.
            // For example, a stored 1000 against a server value of 2000 rewrites the file in place
            // under the same name.
            if ((!cacheFile.exists()) || (key.modified != srcLastModified)  || (cacheFile.length() <= 0)) {
                log.debug("Has modified since last cached, recaching.");
                readToCacheFile(conn, cacheFile);
                key.stamp();
                key.modified = srcLastModified;                
            } else {
                log.debug("Unchanged, fetching from cache");
            }
        }
        
        
        // In both branches status and headers come from conn, while the body comes from cacheFile.
        return new HTTPResponse(cacheFile, conn);
    }

    private static void readToCacheFile(HttpURLConnection conn, File cacheFile)
            throws IOException {
        // The input is opened first, so an error status leaves no empty cache file behind.
        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));
        
        byte[] buffer = new byte[1024];
        int read = in.read(buffer);
        // Copies in 1024-byte chunks until read returns -1.
        while (read > 0) {
            out.write(buffer,0,read);
            read = in.read(buffer);
        }
        
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Turns the URL's path and query into a flat file name by mapping &, /, ? and = to dots, e.g.
     * /a/b?x=1 gives .a.b.x.1. If that name is taken, a counter is appended: .a.b.x.11, then
     * .a.b.x.12.
     */
    private static File createCacheFile(File cacheDir, URL src) {
        String tmp = src.getFile();

        tmp = TextUtil.replace("&", tmp, ".");
        tmp = TextUtil.replace("/", tmp, ".");
        tmp = TextUtil.replace("?", tmp, ".");
        tmp = TextUtil.replace("=", tmp, ".");
        
        File result = new File(cacheDir, tmp);
        int i = 1;
        while (result.exists()) {
            result = new File(cacheDir, tmp + i++);
        }
        
        return result;
    }

    /**
     * Parses the string as a URL, so a malformed one throws MalformedURLException, which is an
     * IOException.
     */
    public static HTTPResponse get(String url) throws IOException {
        return get(new URL(url));
    }

}
