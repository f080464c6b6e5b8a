/*
 * Downloads the content of URLs into files under one base directory and remembers, per URL, a key
 * made of the derived file name, last-modified time and content type. addFrom compares a fresh key
 * with the remembered one and copies the content again only when they differ. loadFrom builds an
 * instance, restores the URL-to-key map from a serialized ".cache" file in that directory, and
 * registers a shutdown hook that writes the map back through save. getDefaultCache does the same
 * for a directory chosen once when the class loads.
 */
package ca.pelvirex.util.net.http;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**Provides for local caching of objects from remote source.*/
public class Cache {

  private static final Logger log = Logger.getLogger(Cache.class);

  /**Default location for cacheing configuration entry.*/
  private static final StringConfigurationEntry CFG_DEFAULT_LOCATION =
    new StringConfigurationEntry("cacheDir", "/tmp", "Default location for cache.");

  /**
   * Set in the static block below: the configured value, replaced by the system temporary
   * directory when that can be found.
   */
  private static String DEFAULT_LOCATION;
  private final String base;

  /**
   * Describes one cached download; equality covers name, last-modified time and type but not the
   * base directory, and the hash uses the name alone, which agrees with equals.
   */
  public static class CacheKey implements Serializable {
    private final String base;
    private final String name;
    private final long lastModified;
    private final String type;

    public CacheKey(Cache cache, String name, long lastModified, String type) {
      this.base = cache.base;
      this.name = name;
      this.lastModified = lastModified;
      this.type = type;
    }

    public long getLastModified() {
      return lastModified;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    /**
     * Resolves the file under the base directory of the cache that created the key.
     */
    public File getFile() {
      return new File(base, name);
    }

    public boolean equals(Object o) {
      if (!(o instanceof CacheKey)) {
        return false;
      }
      CacheKey other = (CacheKey) o;
      return name.equals(other.name) && (lastModified == other.lastModified) &&
          java.util.Objects.equals(type, other.type);
    }

    public int hashCode() {
      return name.hashCode();
    }
  }

  /**
   * Replaced whole by loadFrom, filled by addFrom and written to disk by save.
   */
  private Map<URL, CacheKey> cachedByURL = new HashMap<URL, CacheKey>();

  /**Private constructor to force callers to use the loadFrom method, below.*/
  private Cache(String base) {
    // setup to save the cache file on exit
    Runtime.getRuntime().addShutdownHook(new Thread(new Shutdown(this)));
    this.base = base;
  }

  private String getLocation() {
    return base;
  }

  /**
   * Runs at JVM exit and only logs a failed write, since nothing is left to receive an exception
   * there.
   */
  class Shutdown implements Runnable {
    private final Cache cache;

    public Shutdown(Cache cache) {
      this.cache = cache;
    }

    public void run() {
      try {
        save(cache);
      } catch (IOException e) {
        log.warn("Error occured saving cache to: " + cache.getLocation(), e);
      }
    }
  }

  public CacheKey addFrom(URL url) throws IOException {

    String tmp = url.getFile();
    tmp = TextUtil.replace("&", tmp, ".");
    tmp = TextUtil.replace("/", tmp, ".");
    tmp = TextUtil.replace("?", tmp, ".");
    tmp = TextUtil.replace("=", tmp, ".");
    String name = url.getHost() + "." + tmp;

    URLConnection conn = url.openConnection();
    long lastModified = conn.getLastModified();
    // For file URLs the local file's own modification time replaces the connection's value.
    if (url.getProtocol().toUpperCase().equals("FILE")) {
      lastModified = new File(url.getFile()).lastModified();
    }
    String type = conn.getContentType();

    CacheKey key = createCacheKey(name, lastModified, type);
    // A key equal to the remembered one means the file is already current, so no copy is made.
    if ((cachedByURL.get(url) != null) &&
        (cachedByURL.get(url).equals(key))) {
      log.debug("Already cached, returning cached key.");
    } else {
      // Writes over any existing file of that name.
      File cacheFile = new File(base, name);
      IOUtil.copyAndClose(conn.getInputStream(),
          new FileOutputStream(cacheFile.getAbsolutePath()));

      cachedByURL.put(url, key);
      log.debug("Cached object: " + url + "->" + cacheFile.getAbsolutePath());
    }

    return key;
  }

  private CacheKey createCacheKey(String name, long lastModified, String type) {
    return new CacheKey(this, name, lastModified, type);
  }

  public static Cache loadFrom(String from) throws IOException {

    // Creates the directory, with any missing parents, before the cache is built.
    File cacheDir = new File(from);
    if (!cacheDir.exists()) {
      log.info("Cache directory not found, creating: " + from);
      cacheDir.mkdirs();
    }

    // Each call builds a new instance and registers its own shutdown hook, so two caches on one
    // directory both write .cache at exit.
    Cache cache = new Cache(from);
    File cacheFile = new File(from, ".cache");
    if (cacheFile.exists()) {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile));
      // only the classes save writes are read back
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
          "java.util.HashMap;java.util.Map$Entry;java.net.URL;" + CacheKey.class.getName() + ";!*"));
      try {
        // A class outside the filter makes readObject throw InvalidClassException, an IOException
        // that leaves this method after the stream is closed; only ClassNotFoundException is
        // logged and ignored, keeping the empty map.
        cache.cachedByURL = (Map) in.readObject();
      } catch (ClassNotFoundException e) {
        log.warn("Error reading cache meta file, ignoring.", e);
      } finally {
        in.close();
      }
    }

    return cache;
  }

  public static void save(Cache toSave) throws IOException {
    File cacheFile = new File(toSave.getLocation(), ".cache");
    // Truncates and rewrites the whole map on each save.
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile, false));
    try {
      out.writeObject(toSave.cachedByURL);
    } finally {
      out.close();
    }
  }

  static {
    DEFAULT_LOCATION = CFG_DEFAULT_LOCATION.getStringValue();

    // use the system temp directory, keeping the configured value if it can't be found
    try {
      // Creates and deletes a throwaway file only to learn the temporary directory from its
      // parent.
      File file = File.createTempFile("test", "0");
      file.delete();
      DEFAULT_LOCATION = file.getParentFile().getAbsolutePath();
    } catch (IOException e) {
      log.warn("An IOException was caught introspecting temporary directory... using default: " + DEFAULT_LOCATION);
    }
  }

  /**
   * Builds a new Cache on each call, reading the saved map afresh.
   */
  public static Cache getDefaultCache() throws IOException {
    return loadFrom(DEFAULT_LOCATION);
  }
}
