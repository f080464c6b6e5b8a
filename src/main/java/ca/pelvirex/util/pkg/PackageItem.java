package ca.pelvirex.util.pkg;

import ca.pelvirex.util.Named;

/**
 * An item held in a package by name.
 */
public interface PackageItem extends Named {
	// Instance //
	/**
	 * @return the package in which this item exists.
	 */
	public Package getContainer();

}
