package ca.pelvirex.util.pkg;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.util.Named;

import java.net.URL;
import java.util.Collection;

/**
 * A package of related, named items, loaded from a context.
 */
public interface Package extends Named {
    /**
     * Path of the package descriptor relative to the package root.
     */
    public static final StringConfigurationEntry CFG_DESCRIPTOR =
            new StringConfigurationEntry(
                    "descriptor", "etc/package.xml",
                    "relative URL to package descriptor");
    /**
     * Relative path of the source folder inside each package, resolved through its context.
     */
    public static final StringConfigurationEntry CFG_SRC_DIR =
            new StringConfigurationEntry(
                    "sourceDir", "src/",
                    "Source directory within packages");
    /**
     * Same default path as CFG_DESCRIPTOR, but fixed rather than configurable.
     */
    String PACKAGE_DESCRIPTOR_FILE = "etc/package.xml";

    public PackageItem getItem(String name);

    public Collection<PackageItem> getItems();

    /**
     * @return the ClassLoader created for this package.
     */
    public ClassLoader getPackageClassloader();

    /**
     * @return the URL for the src folder.
     */
    public URL getSourcesURL();

    /**
     * @return the context from which the package was acquired.
     */
    public PackageContext getContext();

    /**
     * Get's a resource relative to this package.
     *
     * @param within the URL of the resource within this package / container
     * @return the resource or null
     */
    public URL getResource(String within);
}
