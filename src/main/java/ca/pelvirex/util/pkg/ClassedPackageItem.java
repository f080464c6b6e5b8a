package ca.pelvirex.util.pkg;

/**
 * A package item tied to a class.
 */
public interface ClassedPackageItem extends PackageItem {
	// Instance //
	/**
	 * @return the class of the item.
	 */
	public Class getItemClass();

}
