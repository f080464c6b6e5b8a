package ca.pelvirex.util;

/**
 * Something that has a name and description.
 *
 */
public interface Named {
	/**
	 * Get the name.
	 * @return the name.
	 */
	public String getName();
	
	/**
	 * Get the description.
	 * @return the description.
	 */
	public String getDescription();
}
