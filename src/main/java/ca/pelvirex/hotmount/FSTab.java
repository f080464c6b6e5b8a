/*
 * Loads /etc/fstab once, keeping every raw line for rewriting and parsing each non-blank,
 * non-comment line into an FSTabLine for lookups by UUID or mount point. New entries go through
 * addLine and reach disk only on save. Save moves the current file to /etc/fstab.old, then writes
 * the kept raw lines followed by the added entries.
 */
package ca.pelvirex.hotmount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FSTab {
	private List<FSTabLine> added = new ArrayList<FSTabLine>();
	private List<FSTabLine> deleted = new ArrayList<FSTabLine>();
	private List<String> lines = new ArrayList<String>();
	private List<FSTabLine> fstabLines = new ArrayList<FSTabLine>();
	
	
	public FSTab() throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(new File("/etc/fstab")));
		String read = in.readLine();
		while (read != null) {
			lines.add(read);
			// A line counts as an entry only when, trimmed, it is non-empty and does not start
			// with '#'; a malformed entry makes FSTabLine throw and the whole load fails.
			if ( (!read.trim().startsWith("#")) && (read.trim().length() > 0)) {
				fstabLines.add(new FSTabLine(read));
			}
			read = in.readLine();
		}
		in.close();
	}
	
	public FSTabLine getLineByUUID(String uuid) {
		for (FSTabLine line: fstabLines) {
			if (uuid.equals(line.getUUID())) {
				return line;
			}
		}
		return null;
	}


	public Object getLineByLocation(String location) {
		for (FSTabLine line: fstabLines) {
			if (location.equals(line.getLocation())) {
				return line;
			}
		}
		return null;
	}


	public void addLine(FSTabLine line) {
		added.add(line);		
		// Lookups see added lines too, so another partition of this insert gets its own mount point.
		fstabLines.add(line);
	}


	void delete(FSTabLine line) {
		deleted.add(line);		
	}


	public void save() throws IOException {
		File back = new File("/etc/fstab.old");
		if (back.exists()) back.delete();
		// The existing file is renamed aside before the new one is written, so any previous
		// /etc/fstab.old is removed first to free that name.
		new File("/etc/fstab").renameTo(back);
		PrintWriter out = new PrintWriter(new FileWriter(new File("/etc/fstab")));
		for (String line: lines) {
			if (!deleted.contains(line)) {
				out.println(line);
			}
		}
		for (FSTabLine line: added) {
			out.println(line);
		}
		out.close();
	}	
}
