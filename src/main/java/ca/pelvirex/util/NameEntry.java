/*
 * A Jini entry carrying one public name field; toString returns that name, possibly null.
 */
package ca.pelvirex.util;

import net.jini.core.entry.Entry;

public class NameEntry implements Entry {
	public String name;
	
	public NameEntry() {
		super();
	}
		
	public NameEntry(String name) {
		super();
		
		this.name = name;
	}
	
	public String toString() {
		return name; 
	}
	
}
