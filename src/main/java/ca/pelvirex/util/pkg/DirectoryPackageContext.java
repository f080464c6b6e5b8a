/*
 * Treats a directory as a package source. A no-argument instance registered as a delegate tests
 * candidates with canHandle: a File that is a directory holding Package.PACKAGE_DESCRIPTOR_FILE.
 * getInstance then builds a new context bound to that directory. The bound context resolves the
 * package root and relative paths as file URLs under its base directory.
 */
package ca.pelvirex.util.pkg;

import ca.pelvirex.util.delegate.Delegate;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class DirectoryPackageContext implements PackageContext {
    // Static //
    private static Logger log = Logger.getLogger(DirectoryPackageContext.class);

    // Instance //
    private File baseDir;

    public DirectoryPackageContext() {
    }

    public DirectoryPackageContext(File rootDirectory) {
        this.baseDir = rootDirectory;
    }

    public File getRootDirectory() {
        return baseDir;
    }

    public URL getRootURL() throws MalformedURLException {
        return baseDir.toURL();
    }

    public URL getRelativeURL(String relativePath) throws MalformedURLException {
        // Resolves relativePath under baseDir, for example base /p with "src/" gives the file URL
        // for /p/src.
        return new File(baseDir, relativePath).toURL();
    }

    public boolean canHandle(Object toHandle) {
        // The instanceof test short-circuits, so the casts below only run on a File.
        boolean result = toHandle instanceof File && ((File) toHandle).isDirectory();
        if (result) {
            result = new File((File) toHandle, Package.PACKAGE_DESCRIPTOR_FILE).exists();
            if (!result) {
                log.debug("The given directory, " + ((File) toHandle).getAbsolutePath() + ", is not a valid page directory package as the configuration (etc/pages.xml) was not found within.");
            }
        }
        return result;
    }

    public Delegate getInstance(Object toHandle) throws ClassCastException, InstantiationException {
        // Casts without checking, so callers use canHandle first; a non-File throws
        // ClassCastException.
        return new DirectoryPackageContext((File) toHandle);
    }

    public void handle() throws Exception {
    }

    public String toString() {
        // An unbound instance has no base directory and prints "null".
        return "loadedFrom: " + (baseDir == null ? null : baseDir.getAbsolutePath()) + "\n";
    }
}
