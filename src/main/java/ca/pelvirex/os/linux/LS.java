/*
 * Constructing an LS runs ls -la with long-iso timestamps on the given path. The parseCaptured
 * override turns the captured listing into ListingEntry records holding permission digits, suid
 * flag, link count, owner, group, size and modification time, each resolved against the listed
 * path as parent. getEntries returns those records.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.os.Command;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LS extends Command {

    public class ListingEntry {
	public boolean suid;
	public int uperm;
	public int gperm;
	public int aperm;
	public int perms;
	public String links;
	public String user;
	public String group;
	public long size;
	public long modTime;
	public String name;
	public File parent;

	/**
	 * The entry's file is recomputed as new File(parent, name) on each call to getFile or
	 * getAbsolutePath.
	 */
	public ListingEntry(File parent, String name) {
	    this.parent = parent;
	    this.name = name;

	}

	public String getAbsolutePath() {

	    return getFile().getAbsolutePath();
	}

	public File getFile() {
	    return new File(parent, name);
	}

    }

    /**
     * Matches long-iso stamps such as 2009-10-29 10:03 and, like any SimpleDateFormat, parses them
     * in the default time zone.
     */
    public static SimpleDateFormat MOD_FMT = new SimpleDateFormat(
	    "yyyy-MM-dd HH:mm");
    private ListingEntry[] entries;

    private File src;

    public LS(File src) {
	super("ls", "-la", "--time-style=long-iso", src.getAbsolutePath());
	this.src = src;
	exec();
    }

    public LS(String src) {
	this(new File(src));
    }

    /**
     * Expects one "ls" line per entry split on runs of spaces, with the name from field 7 to the
     * end of the line (a link's " -> target" cut off); the leading total line is skipped.
     */
    protected void parseCaptured(String captured) {
	String[] lines = captured.split("\n");
	java.util.List<ListingEntry> found = new java.util.ArrayList<ListingEntry>();
	for (int i = 0; i < lines.length; i++) {
	    String line = lines[i];
	    if (line.startsWith("total ")) {
		continue;
	    }
	    // drwxr-xr-x 3 someuser staff 4096 2009-10-29 10:03 shared
	    String[] blocks = line.split(" +", 8);
	    // The eighth field takes the rest of the line, so a name with spaces such as "my file"
	    // stays whole.
	    String name = blocks[7];
	    if (line.charAt(0) == 'l' && name.contains(" -> ")) {
		name = name.substring(0, name.indexOf(" -> "));
	    }
	    ListingEntry entry = new ListingEntry(src, name);
	    String perms = blocks[0];
	    // An 's' or 'S' in the owner's execute position marks suid.
	    if (Character.toLowerCase(perms.charAt(3)) == 's') {
		entry.suid = true;
	    }
	    entry.uperm = parsePerm(perms, 1);
	    entry.gperm = parsePerm(perms, 4);
	    entry.aperm = parsePerm(perms, 7);
	    // The three digits are joined as decimal text, so rwxr-xr-x gives 7, 5, 5 and perms 755,
	    // while --x------ gives 100.
	    entry.perms = Integer.parseInt("" + entry.uperm + entry.gperm
		    + entry.aperm);
	    entry.links = blocks[1];
	    entry.user = blocks[2];
	    entry.group = blocks[3];
	    entry.size = Long.parseLong(blocks[4]);
	    try {
		entry.modTime = MOD_FMT.parse(blocks[5] + " " + blocks[6])
			.getTime();
	    } catch (ParseException e) {
		// An unparsable date falls back to the current time instead of failing the whole listing.
		entry.modTime = new Date().getTime();
	    }
	    found.add(entry);
	}
	// Entries stay null until captured output has been parsed.
	entries = found.toArray(new ListingEntry[found.size()]);

    }

    /**
     * i points at a read position, and the next two characters are write and execute; x, s or t
     * counts as execute but uppercase S or T does not, so rwsr-x--- gives 7 at 1 and 5 at 4.
     */
    private int parsePerm(String perms, int i) {
	int perm = 0;
	if (perms.charAt(i) == 'r') {
	    perm += 4;
	}
	if (perms.charAt(i + 1) == 'w') {
	    perm += 2;
	}
	if ("xst".indexOf(perms.charAt(i + 2)) > -1) {
	    perm += 1;
	}
	return perm;
    }

    public ListingEntry[] getEntries() {
	return this.entries;
    }

}
