/*
 * Declares the single callback ClassReloader invokes with each newly defined version of a
 * registered class.
 */
package ca.pelvirex.util.reloader;

public interface Reloadable {
	public void onReload(Class changedClass);
}
