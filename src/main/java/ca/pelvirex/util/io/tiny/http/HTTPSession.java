/*
 * Declares a session as named attributes stored as objects. Typed setters store int, long and
 * boolean values, typed getters read them back, and the attribute names can be listed.
 */
package ca.pelvirex.util.io.tiny.http;

import java.util.List;

public interface HTTPSession {

    public Object getValue(String string);

    public int getValueAsInt(String string);

    public boolean getValueAsBoolean(String string);

    public long getValueAsLong(String string);

    public List<String> getAttributeNames();

    public void addAttribute(String name, Object val);

    public void addAttribute(String name, int val);

    public void addAttribute(String name, long val);

    public void addAttribute(String name, boolean val);

}
