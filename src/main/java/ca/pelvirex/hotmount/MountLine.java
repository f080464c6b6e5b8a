/*
 * Parses one line of mount output of the form "DEV on DIR type TYPE OPTS"; e.g. "/dev/sdb1 on
 * /media/x type ext3 (rw)" gives device "/dev/sdb1", mountedAt "/media/x", type "ext3" and options
 * "(rw)", parentheses kept.
 */
package ca.pelvirex.hotmount;

import java.text.ParseException;

public class MountLine {
	//on /media/the_old_disk type reiserfs (rw,noexec,nosuid,user=nobody)
	public String device;
	public String mountedAt;
	public String type;
	public String options;
	
	public MountLine(String line) throws ParseException {
		int pos = line.indexOf("on /");
		if (pos == -1) {
			throw new ParseException("Expected 'on /' in: " + line, 0);
		}
		device = line.substring(0,pos).trim();
		
		int typePos = line.indexOf(" type ", pos + 4);
		if (typePos == -1) {
			throw new ParseException("Expected ' type ' in: " + line, 0);
		}
		mountedAt = line.substring(pos + 3, typePos);
		
		String rest = line.substring(typePos + 6);
		// Exactly two space-separated words must follow " type ", otherwise a ParseException is
		// thrown.
		String[] parts = rest.split(" ");
		if (parts.length != 2) {
			throw new ParseException("Expected '[type] [options] in: " + rest + " of: " + line, 0);
		}
		type = parts[0];
		options = parts[1];
	}

}
