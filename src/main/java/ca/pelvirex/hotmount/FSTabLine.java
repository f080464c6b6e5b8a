/*
 * Models one fstab entry: the source as a UUID or device path, mount point, filesystem type,
 * options, dump flag and fsck pass. It is built either by parsing an existing line or through
 * newUUIDLine plus the setters, and toString renders it back as one tab-separated line.
 */
package ca.pelvirex.hotmount;

public class FSTabLine {
	
	
	
	//# If you change this file, run 'systemctl daemon-reload' to reload units.
	//UUID=b14a356e-5c65-4d9f-98c2-abf739ed3b33 /             ext4       rw ,relatime,discard,data=ordered 0 1

	private static final int DUMP_NOT_REQURIED = 0;
	private static final int DUMP_REQURIED = 1;
	private static final int CHECK_NEVER = 0;
	private static final int CHECK_FIRST = 1;
	
	private String comment=null;
	private String uuid;
	private String device;
	private String location;
	private String type = "ext3";
	private String options = "defaults";
	private int dump = DUMP_NOT_REQURIED;
	private int bootCheck = CHECK_NEVER;
	private String orig;

	FSTabLine(String line) {
		// Runs of spaces collapse to one, spaces become tabs, then runs of tabs collapse, so any
		// mix of blanks splits cleanly; e.g. "UUID=ab  /mnt ext4 defaults" yields uuid "ab",
		// location "/mnt", type "ext4", options "defaults", dump 0 and check 0.
		while(line.contains("  ")) {
			line = line.replace("  ", " ");
		}
		line = line.replace(" ","\t");
		while(line.contains("\t\t")) {
			line = line.replace("\t\t", "\t");
		}
		
		this.orig = line;
		
		String[] parts = line.split("\t");
		
		String src = getFromAry(parts, 0, line);
		if (src.startsWith("UUID=")) {
			this.uuid = src.substring(5);
		}
		else {
			this.device = src;
		}
		
		this.location = getFromAry(parts, 1, line);
		this.type = getFromAry(parts, 2, line);
		this.options = getFromAry(parts, 3, line);
		// Dump and pass are optional and default to the current field values (0); the first four
		// fields are required and a shorter line throws IndexOutOfBoundsException, while a
		// non-numeric dump or pass throws NumberFormatException.
		this.dump = Integer.parseInt(getFromAry(parts, 4, ""+dump, line));
		this.bootCheck = Integer.parseInt(getFromAry(parts, 5, ""+bootCheck, line));
	}

	private FSTabLine() {
		//used by newUUIDLine
	}

	/**
	 * Options start as "defaults" and dump and check at 0 unless the setters are used.
	 */
	public static FSTabLine newUUIDLine(String uuid, String location,
			String type) {
		FSTabLine line = new FSTabLine();
		line.uuid = uuid;
		line.location = location;
		line.type = type; 
		return line;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setBootCheck(int bootCheck) {
		this.bootCheck = bootCheck;		
	}

	public void setDump(int dump) {
		this.dump = dump;		
	}

	private String getFromAry(String[] parts, int pos, String defaultVal, String line) {
		if (pos >= parts.length) {
			return defaultVal;			
		}
		return getFromAry(parts, pos, line);
	}	

	private String getFromAry(String[] parts, int pos, String line) {
		if (pos >= parts.length) {
			throw new IndexOutOfBoundsException("Expected at least " + pos + " elements in: " + line);
		}
		return parts[pos];
	}

	public String getLocation() {
		return location;
	}
	
	@Override
	public String toString() {
		// A set comment is emitted as its own '#' line before the entry; a UUID source takes
		// precedence over a device, and a line with neither, or without a mount point, cannot be
		// rendered.
		String line = "";
		if (comment != null) {
			line += "# " + comment + "\n";
		}
		if (uuid != null) {
			line += "UUID=" + uuid + "\t";
		}
		else if (device != null){
			line += device + "\t"; 
		}
		else {
			throw new RuntimeException("Expected either a UUID or device for line with mount: " + location);
		}
		if (location == null) throw new RuntimeException("Expected location for UUID/dev: " + (uuid==null?device:uuid));
		line += location + "\t";
		line += type + "\t";
		line += options + "\t";
		line += this.dump + "\t";
		line += bootCheck;
		return line;
	}

	public String getUUID() {
		return uuid;
	}

	
}
