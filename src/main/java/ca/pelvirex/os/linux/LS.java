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
	public String unknown;
	public String user;
	public String group;
	public int size;
	public long modTime;
	public String name;
	public File parent;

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

    public static SimpleDateFormat MOD_FMT = new SimpleDateFormat(
	    "yyyy-MM-dd HH-mm");
    private ListingEntry[] entries;

    private File src;

    public LS(File src) {
	super("ls", "-la", src.getAbsolutePath());
	this.src = src;
	exec();
    }

    public LS(String src) {
	this(new File(src));
    }

    /**
     * Expects one "ls" line per entry split on single spaces, with the name in field 7; lines that
     * do not match, such as the total line, make parsing throw.
     */
    protected void parseCaptured(String captured) {
	String[] lines = captured.split("\n");
	entries = new ListingEntry[lines.length];
	for (int i = 0; i < lines.length; i++) {
	    String line = lines[i];
	    // drwxr-xr-x 3 someuser staff 4096 2009-10-29 10:03 shared
	    String[] blocks = line.split(" ");
	    ListingEntry entry = new ListingEntry(src, blocks[7]);
	    String perms = blocks[0];
	    // An 's' in the type position marks suid here.
	    if (perms.charAt(0) == 's') {
		entry.suid = true;
	    }
	    entry.uperm = parsePerm(perms, 1);
	    entry.gperm = parsePerm(perms, 4);
	    entry.aperm = parsePerm(perms, 7);
	    // Digits are concatenated and read as decimal: rwxr-xr-x gives 7,5,5 and so 755.
	    entry.perms = Integer.parseInt("" + entry.uperm + entry.gperm
		    + entry.aperm);
	    entry.unknown = blocks[1];
	    entry.user = blocks[2];
	    entry.group = blocks[3];
	    entry.size = Integer.parseInt(blocks[4]);
	    try {
		entry.modTime = MOD_FMT.parse(blocks[5] + " " + blocks[6])
			.getTime();
	    } catch (ParseException e) {
		// An unparseable date falls back to the current time.
		entry.modTime = new Date().getTime();
	    }
	    entries[i] = entry;
	}

    }

    /**
     * Reads the rwx triplet starting at index i and returns its octal digit, e.g. "r-x" gives 5.
     */
    private int parsePerm(String perms, int i) {
	int perm = 0;
	if (perms.charAt(i) == 'r') {
	    perm += 4;
	}
	if (perms.charAt(i + 1) == 'w') {
	    perm += 2;
	}
	if (perms.charAt(i + 2) == 'x') {
	    perm += 1;
	}
	return perm;
    }

    public ListingEntry[] getEntries() {
	return this.entries;
    }

}
