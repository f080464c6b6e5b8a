package ca.pelvirex.util.pkg;

import ca.pelvirex.util.delegate.Delegate;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A context from which a package was loaded, such as an archive or a
 * directory, able to resolve URLs within it.
 */
public interface PackageContext extends Delegate {
    /**
     * Returns the base URL from which this package can be loaded, not including
     * the PACKAGE_DESCRIPTOR_FILE.
     */
    public URL getRootURL() throws MalformedURLException;

    /**
     * Resolves a path inside the package against this context's root.
     */
    public URL getRelativeURL(String relativePath) throws MalformedURLException;
}
