package ca.pelvirex.util.pkg;

import ca.pelvirex.util.NamedImpl;

public class PackageItemImpl extends NamedImpl implements PackageItem {
	// Instance //
	protected transient Package container = null;

	/**
	 * Constructor.
	 */
	public PackageItemImpl() {
	}

	/**
	 * Creates an item with a name only.
	 */
	public PackageItemImpl(String name) {
		super(name);
	}

	/**
	 * Allows package to set the 'container' for the item.
	 */
	void setContainer(Package container) {
		// Set by the package when the item is added; null until then.
		this.container = container;
	}

	/**
	 * Constructor.
	 */
	public PackageItemImpl(String name, String description) {
		super(name, description);
	}

	public Package getContainer() {
		return container;
	}
	/**
	 * Called when the containing package is loaded; may throw to signal a
	 * load failure.
	 * 
	 * @throws PackageLoadException
	 */
	public void onLoad() throws PackageLoadException {
	}

	public String toString() {
		return "\n\tPackageItem: " + getName() + "    ----"
				+ "\n\tpkgItmClass: " + this.getClass().getName()
				+ "\n\tdescription: " + getDescription();
	}
}
