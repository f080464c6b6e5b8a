/*
 * Loads a colon-separated account file (default /etc/passwd) into two lookup maps, one keyed by
 * user name and one by numeric user ID, and answers name-to-ID and ID-to-name queries from them.
 * The constructor registers the object with FileMonitor before the first load. Both change
 * callbacks re-run load, which fills fresh local maps and swaps them in only after the whole file
 * was read. A failed read therefore leaves the previous maps in place. Lookups that miss throw
 * NoSuchUserException.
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

public class Passwd implements Listener{

	private static Passwd instance;
	private static final Logger log = Logger.getLogger(Passwd.class);
	
	private File src;
	/**
	 * One parsed record, with fields in passwd column order: name, password, uid, gid,
	 * comma-separated comment, home directory, shell.
	 */
	public class PasswdLine{
		public String name;
		public String passwd;
		public int uid;
		public int gid;
		public String[] comments;
		public File homeDir;
		public File shell;
		/**
		 * Needs at least five columns, or index 4 throws, and uid and gid must be decimal integers
		 * or parseInt throws NumberFormatException. String.split drops trailing empty fields, so
		 * "a:x:1:1:c:/home/a:" gives six parts and shell stays null.
		 */
		public PasswdLine(String[] line){
			this.name = line[0];
			this.passwd = line[1];
			this.uid = Integer.parseInt(line[2]);
			this.gid = Integer.parseInt(line[3]);
			this.comments = line[4].split(",");
			if(line.length > 5){
				this.homeDir = new File(line[5]);
			}
			if(line.length > 6){
				this.shell = new File(line[6]);
			}
		}
	}
	/**
	 * Both maps are replaced wholesale by load rather than updated in place.
	 */
	private Map<String, PasswdLine> linesByName = new HashMap<String, PasswdLine>();
	private Map<Integer, PasswdLine> linesByUserID = new HashMap<Integer, PasswdLine>();
	
	public Passwd() throws IOException {
		this(new File("/etc/passwd"));
	}

	/**
	 * If the initial load throws, construction fails even though the monitor was already created.
	 */
	public Passwd(File src) throws IOException {
		this.src = src;
		FileMonitor.createFor(this, src);
		load();
	}
	
	public int getUserID(String name) throws NoSuchUserException{
		return getLine(name).uid;
	}
	
	public int getGroupID(String name) throws NoSuchUserException{
		return getLine(name).gid;
	}
	
	private PasswdLine getLine(String userName) throws NoSuchUserException{
		PasswdLine line = linesByName.get(userName);
		if(line == null){
			throw new NoSuchUserException(userName);
		}
		return line;
	}

	/**
	 * When two lines share a name or uid, the later line replaces the earlier entry in that map.
	 */
	protected void load() throws IOException {
		Map<String, PasswdLine> linesByName = new HashMap<String, PasswdLine>();
		Map<Integer, PasswdLine> linesByUserID = new HashMap<Integer, PasswdLine>();
		BufferedReader in = new BufferedReader(new FileReader(src));
		for(String line = in.readLine(); line != null; line = in.readLine()){
			String[] curr = line.split(":");
			PasswdLine lineObj = new PasswdLine(curr);
			linesByName.put(curr[0], lineObj);
			linesByUserID.put(lineObj.uid, lineObj);
		}
		in.close();
		this.linesByName = linesByName;
		this.linesByUserID = linesByUserID;
	}
	
	/**
	 * Created lazily on first call, reading /etc/passwd; later calls return that same object.
	 */
	public static Passwd getInstance() throws IOException{
		if(instance == null){
			instance = new Passwd(); 
		}
		return instance;
	}
	public void onChange(FileMonitor monitor, File changed) {
		try {
			this.load();
		} catch (IOException e) {
			log.warn("Error loading from: " + src.getAbsolutePath(), e);
		}
	}

	/**
	 * Reverse lookup through the uid map; the uid is boxed to Integer as the key.
	 */
	public String getNameForID(int uid) throws NoSuchUserException {
		PasswdLine line = linesByUserID.get(uid);
		if(line == null){
			throw new NoSuchUserException(uid);
		}
		return line.name;
	}

	/**
	 * Only FileChangeEvent triggers a reload; an IOException is logged and the old maps are kept.
	 * Always returns true.
	 */
	@Override
	public boolean onEvent(Object notifier, Event event) {
		if(event instanceof FileMonitor.FileChangeEvent){
			try {
				this.load();
			} catch (IOException e) {
				log.warn("Error loading from: " + src.getAbsolutePath(), e);
			}
		}
		return true;
	}

}
