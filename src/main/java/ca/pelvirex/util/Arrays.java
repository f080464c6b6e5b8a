package ca.pelvirex.util;

public class Arrays {

    /**
     *Returns true if the array contains the value
     */
    public static boolean contains(Object[] inArray, Object value) {
        // Elements are compared with Objects.equals, so a null value matches a null element; a
        // null array throws.
        for (int i = 0; i < inArray.length; i++) {
            if (java.util.Objects.equals(inArray[i], value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a pretty printable string of the keys
     */
    public static String toString(String[] keys) {
        // A null array prints as "null", and an empty one as "[]".
        if (keys == null) {
            return "null";
        }
        String result = "[";
        for (int i = 0; i < keys.length; i++) {
            result += keys[i];
            if (i + 1 < keys.length) {
                result += ",";
            }
        }
        return result + "]";
    }
}
