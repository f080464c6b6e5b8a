/*
 * Keeps named values in a HashMap and builds every lookup on the throwing getFieldValue(name),
 * which treats a missing key and a null value alike as unknown. The defaulting variants catch that
 * exception, and the int variants parse the trimmed string form. toString rebuilds
 * InformationField pairs to print them, in the map's unspecified order.
 */
package ca.pelvirex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldContainerImpl implements FieldContainer {

    /**
     * Protected, so subclasses read and write it directly; a null stored here reads back as an
     * unknown field.
     */
    protected Map fieldMap = new HashMap();

    private Collection getFields() {
        List result = new ArrayList();
        Iterator i = fieldMap.keySet().iterator();
        String currKey;
        while (i.hasNext()) {
            currKey = (String) i.next();
            result.add(new InformationField(currKey, fieldMap.get(currKey)));
        }
        return result;
    }

    private void addField(InformationField field) {
        fieldMap.put(field.name, field.value);
    }

    public void addField(String name, Object value) {
        fieldMap.put(name, value);
    }

    public int getFieldValueAsInt(String name) throws UnknownFieldException, NumberFormatException {
        // The stored value is parsed from its trimmed string form, so an Integer or a String works.
        return Integer.parseInt(getFieldValueAsString(name));
    }

    /**
     * Returns defaultVal both when the field is missing and when its text is not an int: a value
     * of " 42 " gives 42, while "abc" gives defaultVal.
     */
    public int getFieldValueAsInt(String name, int defaultVal) {
        int result = defaultVal;
        try {
            result = getFieldValueAsInt(name);
        } catch (NumberFormatException nfe) {
        } catch (UnknownFieldException ufe) {
        }
        return result;
    }

    public Object getFieldValue(String name, Object defaultValue) {
        try {
            return getFieldValue(name);
        } catch (UnknownFieldException ufe) {
        }
        return defaultValue;
    }

    public Object getFieldValue(String name) throws UnknownFieldException {
        Object result = fieldMap.get(name);
        if (result == null) {
            throw new UnknownFieldException("Unknown field: " + name);
        }
        return result;
    }

    public String getFieldValueAsString(String name) throws UnknownFieldException {
        // Leading and trailing whitespace is trimmed from the value's toString(), so " x " reads
        // as "x".
        return getFieldValue(name).toString().trim();
    }

    /**
     * The default is returned only for an absent or null field; a present value is always trimmed
     * and returned.
     */
    public String getFieldValueAsString(String name, String defaultValue) {
        try {
            return getFieldValue(name).toString().trim();
        } catch (UnknownFieldException ufe) {
        }
        return defaultValue;
    }

    public String toString() {
        // Produces text such as " field(a,1) field(b,2)", with a leading space, or an empty string
        // when there are no fields.
        String fieldsStr = "";
        Iterator i = getFields().iterator();
        while (i.hasNext()) {
            InformationField currField = (InformationField) i.next();
            fieldsStr += (" field(" + currField.name + "," + currField.value + ")");
        }
        return fieldsStr;
    }
}
