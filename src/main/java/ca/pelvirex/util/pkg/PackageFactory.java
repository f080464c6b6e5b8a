/*
 * Loads packages through a single, configurable factory. getInstance creates the configured
 * subclass once and registers one instance of each configured context class as a delegate.
 * loadPackage with a raw root asks the delegates for a context that accepts it, and the subclass's
 * doLoadPackage builds the package. The context is then assigned and the package's onLoad runs, in
 * that order. loadPackages applies this to each entry of a directory and skips entries that cannot
 * be handled or fail to load.
 */
package ca.pelvirex.util.pkg;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.util.delegate.DelegateNotFoundException;
import ca.pelvirex.util.delegate.DelegatorImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loads packages from various sources. The concrete factory class is
 * configured, and the package contexts registered as delegates decide which
 * sources (directories, jar files) can be handled.
 */
public abstract class PackageFactory extends DelegatorImpl {
    // Static //
    private static Logger log = Logger.getLogger(PackageFactory.class);
    /**
     * The factory subclass is read from configuration; its default names a class outside this
     * module.
     */
    private static final ClassConfigurationEntry CFG_FACTORY_CLASS =
            new ClassConfigurationEntry(
                    "factoryClass",
                    "ca.reachable.castor.util.pkg.CastorPackageFactory",
                    PackageFactory.class,
                    "Class of PackageFactory to use. Defaults to CastorPackageFactory, requiring pelvirex-castor.");
    protected static PackageFactory instance;
    /**
     * Default context classes: directory first, then jar.
     */
    private static final List<Class<?>> defaultContexts = new ArrayList<Class<?>>();
    /**
     * Assigned in the static block because the entry needs the default list filled first.
     */
    private static final ClassConfigurationEntry CFG_DELEGATES ;
    static{
        defaultContexts.add(DirectoryPackageContext.class);
        defaultContexts.add(JarPackageContext.class);
        CFG_DELEGATES =
                new ClassConfigurationEntry(
                        "delegates", defaultContexts,
                        PackageContext.class,
                        "Default contexts used when reading packages.");
    }

    public static PackageFactory getInstance() {
        // Created lazily on first call, so delegates are registered only once; later calls return
        // the same instance.
        if(instance == null){
            try {
                instance = (PackageFactory) CFG_FACTORY_CLASS.newInstance();
            } catch (ClassNotFoundException e) {
                // A missing factory class becomes an unchecked exception, so getInstance declares
                // no checked exceptions.
                throw new RuntimeException("Class not foune", e);
            }
            for(Iterator i = CFG_DELEGATES.getInstances().iterator();i.hasNext();){
                PackageContext ctx = (PackageContext)i.next();
                log.debug("  Loaded context: "+ctx.getClass().getName());
                instance.addDelegate(ctx);
            }
        }
        return instance;
    }
    /**
     * Returns a fresh factory with no delegates registered; the caller must add contexts before
     * loading by root.
     */
    public static PackageFactory createInstance() throws ClassNotFoundException{
    	return (PackageFactory) CFG_FACTORY_CLASS.newInstance();    	
    }
    // Instance //

    /**
     * Constructor.  For use only by the factory implementation.
     */
    protected PackageFactory() {
    }

    /**
     * The implementation which should handle the loading of a package from
     * the given context.
     */
    protected abstract Package doLoadPackage(Class pkgClass, PackageContext fromContext)
            throws PackageLoadException;

    /**
     * Loads a package from the given context, assigns the context to it and
     * runs its load step.
     */
    public Package loadPackage(Class pkgClass, PackageContext fromContext)
            throws PackageLoadException {
        // The result must be a PackageImpl, since it is cast below. setContext has to come before
        // onLoad, which throws without a context.
        Package result = doLoadPackage(pkgClass, fromContext);
        ((PackageImpl) result).setContext(fromContext);
        ((PackageImpl) result).onLoad();
        return result;
    }

    /**
     * @param fromRoot the root content to inspect to find a context
     * for the package.
     */
    public Package loadPackage(Class pkgClass, Object fromRoot)
            throws DelegateNotFoundException, PackageLoadException {
        log.debug("Loading context from: " + fromRoot);
        // getDelegate selects the registered context accepting this root; loadPackages treats
        // DelegateNotFoundException as "no handler, skip".
        PackageContext context = (PackageContext) getDelegate(fromRoot);
        log.debug("Loading package for context: " + context);
        return loadPackage(pkgClass, context);
    }

    public List<Package> loadPackages(Class pkgClass, File fromDirectory) throws PackageLoadException {
        List<Package> packages = new ArrayList<Package>();
        if (fromDirectory.isDirectory()) {
            // Entries are tried in whatever order File.listFiles returns them, so the result list
            // follows that order.
            File[] files = fromDirectory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File currFile = files[i];
                try {
                    log.info("Loading package from: " + currFile);
                    // Each entry is loaded on its own, so one failure is logged and the remaining
                    // entries still load.
                    packages.add(loadPackage(pkgClass, currFile));
                } catch (DelegateNotFoundException e) {
                    log.debug("Could not load package handler for file: " + currFile.getAbsolutePath() + ".  Ignoring.");
                } catch (PackageLoadException ple) {
                    log.warn("\n---\nError loading package from: " + currFile.getName() + ".  Ignoring and continuing to load other packages.:\n" + "    " + ple.getMessage() + "\n---\n", ple);
                }
            }
            if (packages.isEmpty()) {
                log.warn("No packages loaded from: " + fromDirectory.getAbsolutePath() + ".  Ensure source is valid and packages exist.");
            }
        } else {
            // A non-directory argument is a caller error, reported unchecked.
            throw new RuntimeException("Given file '" + fromDirectory.getAbsolutePath() + "' was expected to be a directory.");
        }
        return packages;
    }

    /**
     * Clears the delegates.
     */
    public void clearDelegates() {
        // delegates is the list inherited from DelegatorImpl, so getDelegate finds nothing until
        // contexts are added again.
        delegates.clear();
    }
}
