/*
 * Parses a colon-separated group file, /etc/group by default, into GroupLine records indexed by
 * name and by numeric id, and reloads it whenever FileMonitor reports a change. Lookups by name or
 * id throw NoSuchGroupException when no line matches. getInstance lazily creates one shared
 * instance over /etc/group.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Group implements Listener {

    private static Group instance;
    private static final Logger log = Logger.getLogger(Group.class);
    private File src;

    public class GroupLine {
	public String name, passwd;
	public int gid;
	public String[] members;

	/**
	 * Needs at least three fields, and the third must be an integer: a blank line throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric gid throws NumberFormatException.
	 */
	public GroupLine(String[] line) {
	    this.name = line[0];
	    this.passwd = line[1];
	    this.gid = Integer.parseInt(line[2]);
	    // split drops the trailing empty member field
	    this.members = line.length > 3 ? line[3].split(",") : new String[0];
	}
    }

    // SAMPLE:
    // ssh:x:105:
    // staff:x:1000:lp,sudo,users,alice,bob
    // files:x:1002:

    private Map<String, GroupLine> linesByName = new HashMap<String, GroupLine>();
    private Map<Integer, GroupLine> linesByGroupID = new HashMap<Integer, GroupLine>();

    public Group() throws IOException {
	this(new File("/etc/group"));
    }

    public Group(File src) throws IOException {
	this.src = src;
	// Registers for change events on src, then reads it once so lookups work straight after
	// construction.
	FileMonitor.createFor(this, src);
	load();
    }

    public int getGroupID(String groupName) throws NoSuchGroupException {
	return getLine(groupName).gid;

    }

    private GroupLine getLine(String groupName) throws NoSuchGroupException {
	GroupLine line = linesByName.get(groupName);
	if (line != null) {
	    return line;
	} else {
	    throw new NoSuchGroupException(groupName);
	}
    }

    public String[] getMembers(String groupName) throws NoSuchGroupException {
	return getLine(groupName).members;
    }

    /**
     * The name map is built on the side and swapped in only after the whole file is read, so name
     * lookups keep using the old map until then; with duplicate names, the later line wins.
     */
    protected void load() throws IOException {
	Map<String, GroupLine> linesByName = new HashMap<String, GroupLine>();

	BufferedReader in = new BufferedReader(new FileReader(src));
	for (String line = in.readLine(); line != null; line = in.readLine()) {
	    String[] curr = line.split(":");
	    GroupLine lineObj = new GroupLine(curr);
	    linesByName.put(curr[0], lineObj);
	    // The id map is updated in place as each line is read.
	    linesByGroupID.put(lineObj.gid, lineObj);
	}
	in.close();

	this.linesByName = linesByName;
    }

    public static Group getInstance() throws IOException {
	if (instance == null) {
	    instance = new Group();
	}
	return instance;
    }

    @Override
    public boolean onEvent(Object notifier, Event event) {
	if (event instanceof FileMonitor.FileChangeEvent) {
	    try {
		load();
	    } catch (IOException e) {
		log.warn("Error loading from: " + src.getAbsolutePath(), e);
	    }
	}
	return true;
    }

    public String getNameForID(int gid) throws NoSuchGroupException {
	GroupLine line = linesByGroupID.get(gid);
	if (line == null) {
	    throw new NoSuchGroupException(gid);
	}
	return line.name;
    }

}
