/*
 * Base for loaded packages. It holds named items, and once the factory assigns a context, onLoad
 * resolves the sources URL and builds a class loader over the context's root URL. onLoad then runs
 * each item's onLoad. getResource and getPackageClassloader rely on that class loader, so they are
 * meaningful only after onLoad.
 */
package ca.pelvirex.util.pkg;

import ca.pelvirex.util.NamedImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class PackageImpl extends NamedImpl implements Package {
	// Static //
	private static Logger log = Logger.getLogger(PackageImpl.class);

	// Instance //

	// Items
	private transient Map<String, PackageItem> itemsByName = new HashMap<String, PackageItem>();
	// Configuration
	protected transient PackageContext context = null;
	/**
	 * The context and class loader are transient; sourcesURL is the only one of these three that
	 * is serialized.
	 */
	protected transient URLClassLoader packageClassLoader;
	protected URL sourcesURL;

	protected PackageImpl() {
	}

	/**
	 * Constructor.
	 */
	public PackageImpl(String name, String desc) {
		super(name, desc);
	}

	// Package Items

	/**
	 * Adds a PackageItem.
	 */
	public void addItem(PackageItem item) {
		// Items are keyed by name, so an item with a duplicate name replaces the earlier one.
		// Every item must be a PackageItemImpl.
		itemsByName.put(item.getName(), item);
		((PackageItemImpl) item).setContainer(this);
	}

	public PackageItem getItem(String name) {
		return itemsByName.get(name);
	}

	public Collection<PackageItem> getItems() {
		// A live view of the map's values, so later addItem calls show up in it.
		return itemsByName.values();
	}

	public void onLoad() throws PackageLoadException {
		if(this.context == null)
			throw new RuntimeException("Context must first be assigned.");
		try {
			// With the default "src/", a directory context gives its base directory's src folder;
			// a jar context gives jar:...!/src/.
			this.sourcesURL = this.context.getRelativeURL(CFG_SRC_DIR.getStringValue());
			log.debug("Creating classloader with url: "+this.context.getRootURL());
			// The parent is the loader of the concrete subclass, so package classes can see what
			// that subclass sees.
			packageClassLoader = new VerboseURLClassLoader(new URL[]{this.context.getRootURL()}, this.getClass().getClassLoader());	
			
		} catch (MalformedURLException e) {
			throw new PackageLoadException("Error resolving package URL", e);
		}
		// Items load after the class loader exists; the first item that throws stops the loop, and
		// the remaining items are not loaded.
		for(Iterator i = getItems().iterator();i.hasNext();)
			((PackageItemImpl)i.next()).onLoad();
	}
	public ClassLoader getPackageClassloader() {
		try {
			// The root URL is read only for logging; a failure there is printed, and the loader is
			// still returned.
			log.debug("getting class loader from url: "+this.context.getRootURL());
		} catch (MalformedURLException e) {e.printStackTrace();}
		return packageClassLoader;
	}

	public URL getSourcesURL() {
		return sourcesURL;
	}

	/**
	 * Package-private, so only code in this package, such as PackageFactory, assigns the context.
	 */
	void setContext(PackageContext context) {
		this.context = context;
	}

	public PackageContext getContext() {
		return context;
	}

	public String toString() {
		String itemsStr = "";
		if (!itemsByName.isEmpty()) {
			itemsStr = "Items:";
			for (Iterator i = itemsByName.values().iterator(); i.hasNext();) {
				itemsStr += i.next() + "\n";
			}
		}
		return "\nPackage:     " + getName() + "     ----" + "\npkgClass:    "
				+ getClass().getName() + "\ndescription: " + getDescription()
				+ "\ncontext:     "
				+ (context != null ? context.getClass().getName() : null)
				+ "\n" + context + itemsStr;

	}

	public URL getResource(String within) {
		// packageClassLoader is null until onLoad runs, so this must be called after loading.
		return packageClassLoader.getResource(within);
	}
}
