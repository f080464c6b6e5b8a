package ca.pelvirex.util;

/**
 * System properties used across the tree.
 */
public class PropertiesUtil {

	/**
	 * Read once at class load; setting the property later changes neither constant.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	public static final String PATH_SEPARATOR = System.getProperty("path.separator");
}
