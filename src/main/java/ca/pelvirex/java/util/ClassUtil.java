package ca.pelvirex.java.util;

public class ClassUtil {

	/** The class name without its package. */
	public static String getShortClassName(Class type) {
		String name = type.getName();
		// With no dot, lastIndexOf gives -1 and the whole name returns; a nested class keeps its $
		// part.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
