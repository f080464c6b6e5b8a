/*
 * Contract for a container of named values, where each lookup either throws UnknownFieldException
 * for an absent name or returns a caller's default, with views of the value as a trimmed string or
 * an int.
 */
package ca.pelvirex.util;

public interface FieldContainer {

    public void addField(String name, Object value);

    public Object getFieldValue(String name, Object _default);

    public Object getFieldValue(String name) throws UnknownFieldException;

    public int getFieldValueAsInt(String name) throws UnknownFieldException, NumberFormatException;

    public int getFieldValueAsInt(String name, int defaultVal) throws UnknownFieldException;

    public String getFieldValueAsString(String name, String defaultValue);

    public String getFieldValueAsString(String name) throws UnknownFieldException;
}
