package ca.pelvirex.util.pkg;

import ca.pelvirex.util.delegate.Delegate;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Treats any file whose name ends in .jar, in any case, as a package.
 */
public class JarPackageContext implements PackageContext {
    // Instance //
    private File baseJar = null;

    public JarPackageContext() {
    }

    public JarPackageContext(File jarFile) throws IOException {
        baseJar = jarFile;
    }

    public URL getRootURL() throws MalformedURLException {
        return baseJar.toURL();
    }

    public URL getRelativeURL(String relativePath) throws MalformedURLException {
        return createJarURL(baseJar, relativePath);
    }

    public boolean canHandle(Object toHandle) {
        // Only the name is checked; the file need not exist or be a valid archive.
        return toHandle instanceof File && ((File) toHandle).getName().toUpperCase().endsWith(".JAR");
    }

    public Delegate getInstance(Object toHandle) throws ClassCastException, InstantiationException {
        try {
            return new JarPackageContext((File) toHandle);
        } catch (IOException e) {
            throw new InstantiationException("IOException creating url from jar file: " + toHandle);
        }
    }

    public void handle() throws Exception {
    }

    public String toString() {
        return baseJar != null ? "loadedFrom: " + baseJar.getAbsolutePath() + "\n" : "";
    }

    /**
     * Builds a jar: URL pointing at the given entry within the jar file, or at
     * the jar itself when no entry is given.
     */
    public static URL createJarURL(File jarFile, String inJar) throws MalformedURLException {
        // Prefixes "/", which begins a jar entry path on every platform.
        if (inJar != null && !inJar.startsWith("/")) {
            inJar = "/" + inJar;
        }
        // For example, a jar file /p/a.jar with entry x gives jar:file:/p/a.jar!/x.
        return new URL("jar", "", jarFile.toURL() + (inJar == null ? "" : "!" + inJar));
    }
}
