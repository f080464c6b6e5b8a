/*
 * Splits the working directory's files into disc-sized sets and burns each set with growisofs,
 * prompting on the console for a blank disc. main reads options into static fields and registers a
 * shutdown hook that deletes the temporary list files. If a system log exists, it starts a thread
 * that tails the log and sets the shared inserted flag when a blank-disc message appears. For each
 * set, burnDisc writes an .index listing and a .curr graft-point list, burns COPIES discs, and
 * mounts each one to compare its names with the expected ones. It then deletes the sources or
 * moves them under ./offline/.
 */
package ca.pelvirex.burninate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Burninator {

	/**
	 * Compares the decimal length followed by the absolute path as one string, character by
	 * character, so "10/b" sorts before "9/a".
	 */
	public static class FileLengthComparator implements Comparator<File> {
		public int compare(File o1, File o2) {
			return (o1.length() + o1.getAbsolutePath())
					.compareTo(o2.length() + o2.getAbsolutePath());
		}
	}

	/**
	 * Each row is a type name and its capacity in bytes as a decimal string; --size matches the
	 * name, and Long.parseLong reads the second column.
	 */
	public static final String[][] MEDIA_TYPES = new String[][] {
			{ "CD", "700000000" }, { "DVD", "4600000000" },
			{ "DVD9", "8555000000" } };

	/**
	 * Defaults to the DVD row; --size replaces it, and it is the capacity handed to the chunker
	 * and used for the totals.
	 */
	private static long MEDIA_LENGTH = Long.parseLong(MEDIA_TYPES[1][1]);
	private static String DVD_DEVICE = "/dev/dvd";
	private static String MOUNT_POINT = "/media/cdrom";
	/**
	 * Set by --nuke: burned sources are deleted instead of being moved to ./offline/.
	 */
	private static boolean FORCE_DEL = false;
	/**
	 * Package-visible; it silences spew and child stdout and adds -quiet to growisofs.
	 */
	static boolean QUIET = false;
	private static int COPIES = 1;
	/**
	 * Set by the log-watcher thread and cleared by burnDisc once a prompt has been answered.
	 */
	private static boolean inserted;
	private static File logFile;
	/**
	 * True while the watcher loop runs; setting it false ends that loop.
	 */
	private static boolean watching = false;
	private static boolean watchingDisabled = false;
	/**
	 * Null unless --label is given; then discs are labelled LABEL plus a three-digit number, and
	 * LABEL.idx is written.
	 */
	private static String LABEL;
	/**
	 * One-based number used in the volume label, advanced at the end of each burnDisc.
	 */
	private static int currDisc = 1;
	public static boolean DEBUG = false;

	public static void main(String[] args) {
		System.out
				.println("The Burninator.  Pat Doe <pat@doe.example>, --help for help.");

		// --help and --README exit inside parseArgs, before any hook or thread exists.
		parseArgs(args);

		// The hook also runs on the System.exit calls below, so the temporary files are removed
		// after success or failure alike.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				spew("Cleaning up...");
				File[] files = new File(".").listFiles();
				for (File curr : files) {
					if (curr.getName().startsWith(".disc")) {
						curr.delete();
					}
				}
				File curr = new File(".index");
				if (curr.exists()) {
					curr.delete();
				}
				curr = new File(".curr");
				if (curr.exists()) {
					curr.delete();
				}
				if (watching) {
					watching = false;
				}
				spew("You'll be baach.");
			}
		});

		// watch for insert
		logFile = new File("/var/log/messages");
		// The first log path that exists is used; if neither exists, no watcher starts and
		// watching stays false.
		if (!logFile.exists()) {
			logFile = new File("/var/log/everything/current");
		}
		if (logFile.exists()) {
			new Thread() {

				@Override
				public void run() {
					watching = true;
					try {
						BufferedReader in = new BufferedReader(new FileReader(
								logFile));
						while (in.ready()) {
							// sync up to current messages
							in.read();
						}
						// fileKey identifies the file behind the path, so a different key later
						// means the log was replaced.
						Object logKey = Files.readAttributes(logFile.toPath(),
								BasicFileAttributes.class).fileKey();
						while (watching) {
							if (!in.ready()) {
								// A log rotated or recreated under the same name is a new file, so it
								// is opened and read from its start.
								Object currKey = logFile.exists() ? Files.readAttributes(logFile.toPath(),
										BasicFileAttributes.class).fileKey() : logKey;
								if (!logKey.equals(currKey)) {
									in.close();
									in = new BufferedReader(new FileReader(logFile));
									logKey = currKey;
								}
								// Polls every 500 ms while no new log text is available.
								sleep(500);
								continue;
							}
							String line = in.readLine();
							// Only this message counts as a blank-disc insert; burnDisc's wait
							// loop polls the flag it sets.
							if (line
									.contains("This disc doesn't have any tracks I recognize")) {
								inserted = true;
								spew("Insert detected.");
							}
						}

					} catch (FileNotFoundException e) {
						// Either way watchingDisabled is set, so the rest of the run relies on the
						// enter key alone.
						if (e.getMessage().contains("Permission denied")) {
							System.err.println("No permission to watch for insert from log: "+logFile.getAbsolutePath()+"\n"+
									"Insert detection will be disabled.  To enable insert detection, ensure the user can read "+logFile.getAbsolutePath());
						} else {
							System.err.println("Error watching for insert");
							e.printStackTrace(System.err);
						}
						watchingDisabled = true;
					} catch (Exception e) {
						System.err.println("Error watching for insert");
						e.printStackTrace(System.err);
						watchingDisabled = true;
					}
				}
			}.start();

		}

		// report number of copies
		if (COPIES > 1) {
			spew("Will burn " + COPIES + " copies");
		}

		// delete here or offline dir
		if (FORCE_DEL) {
			spew("Will delete after successful burn"
					+ (COPIES > 1 ? " of all copies." : "."));
		} else {
			spew("Will move to ./offline/ on successful burn"
					+ (COPIES > 1 ? " of all copies." : "."));
		}

		spew("Calculating...");
		String dir = ".";
		// The absolute form of "." is "<cwd>/.", so its parent is the working directory itself.
		File root = new File(dir).getAbsoluteFile().getParentFile();

		SizeChunker chunker = new NameChunker(root);

		List<FileSet> sets = chunker.reduceToSets(MEDIA_LENGTH);

		// Adds capacity minus each set's remaining; for example, 4600000000 with 600000000
		// remaining adds 4000000000.
		long total = 0;
		for (FileSet set : sets) {
			total += MEDIA_LENGTH - set.remaining;
		}

		System.out.println("Will burn " + lengthToString(total) + " to "
				+ sets.size() + " discs (with a capacity of "
				+ lengthToString(MEDIA_LENGTH) + ")");

		File curr = new File(root,".index");
		if(curr.exists()){
			curr.delete();
		}
		// The thread sets watching itself, so this message appears only if the thread has already
		// started running.
		if (!watchingDisabled) {
			if (watching) {
				spew("Watching for blank disc insert...");
			}
		}
		// Trimming pwdLen+1 characters drops the root and its separator: root /data (5 characters)
		// turns /data/a/b.txt into "a/b.txt".
		String pwdStr = root.getAbsolutePath();
		int pwdLen = pwdStr.length();
		int count = 0;
		for (FileSet s : sets) {
			debug("set #" + count);
			List<File> files = s.getFiles();
			try {
				File idxFile = null;
				// The index of every set is written only before the last set and passed to
				// burnDisc, so it goes onto the last disc.
				if(LABEL != null){
					if(count+1 == sets.size()){
						idxFile = dumpVolIdx(sets,pwdLen+1);
						debug("dumped index: "+idxFile.getAbsolutePath());
					}
				}
				debug("burning disc");
				burnDisc(files, pwdLen + 1, idxFile );
				count++;
				System.out.println((sets.size() - count)+" discs left to burn.");
			} catch (Exception e) {
				e.printStackTrace(System.err);
				System.exit(-1);
			}

		}

		spew("All done.");

		// Stops the watcher loop before exit.
		watching = false;
		System.exit(0);

	}
	/**
	 * Replaces LABEL.idx in the working directory with one block per set, each bracketed by lines
	 * such as "-- pics002 --" and "-- /pics002 --" for LABEL "pics" and set 2, listing paths
	 * shortened by trim characters.
	 */
	private static File dumpVolIdx(List<FileSet> sets, int trim) throws IOException {
		File currVolIdx = new File(LABEL+".idx");
		if(currVolIdx.exists()){
			currVolIdx.delete();
		}
		PrintWriter idxOut = new PrintWriter(new FileWriter(currVolIdx));
		int count = 1;
		for(FileSet set:sets){
			idxOut.println("-- "+LABEL+padNum(count)+" --");
			for(File curr:set.files){
				idxOut.println(curr.getAbsolutePath().substring(trim));
			}
			idxOut.println("-- /"+LABEL+padNum(count)+" --");
			count++;
		}
		idxOut.close();
		return currVolIdx;
	}
	/**
	 * Burns one set COPIES times and then removes its sources. .index receives each relative path
	 * as written, while .curr receives growisofs graft points that place each file at its relative
	 * path. expected collects the names the mounted disc should show, names holds shortened names
	 * for collision checks, and toDel holds the absolute source paths.
	 */
	private static void burnDisc(List<File> files, int toTrim, File indexFile) throws IOException,
			InterruptedException {

		File idx = new File(".index");
		if (idx.exists()) {
			idx.delete();
		}
		File currPaths = new File(".curr");
		if (currPaths.exists()) {
			currPaths.delete();
		}
		// Append mode has no effect here because the file was just deleted.
		PrintWriter out = new PrintWriter(new FileWriter(idx, true));
		PrintWriter currOut = new PrintWriter(new FileWriter(currPaths));
		List<String> expected = new ArrayList<String>();

		List<String> toDel = new ArrayList<String>();

		// the index itself is burned too, so expect it on the disc
		expected.add(idx.getName());
		out.println(idx.getName());
		// A graft point of "/=" places the file at the disc root.
		currOut.println("/=" + idx.getName());
		if(indexFile != null){
			expected.add(indexFile.getName());
			out.println(indexFile.getName());
			currOut.println("/=" + indexFile.getName());
			spew("As this is the last disc in the set, Included set index as "+indexFile.getName());
		}
		debug("creating mapping file");
		try{
		List<String> names = new ArrayList<String>();
	
		for (File curr : files) {
			// Gives the path relative to root; the unmodified form goes to .index and the cleaned
			// form to .curr.
			String currName = curr.getAbsolutePath().substring(toTrim);
			out.println(currName);
			int pos;
			while(currName.contains("\\")){
				pos = currName.indexOf("\\");
				currName = currName.substring(0,pos) + currName.substring(pos+1);
			}
			while(currName.contains("\"")){
				pos = currName.indexOf("\"");
				currName = currName.substring(0,pos) + currName.substring(pos+1);
			}
			// Graft points split on '=', so a literal '=' must be escaped: "a/x=1" becomes
			// "/a/=a/x\=1".
			currName = currName.replace("=","\\=");
			// The directory part becomes the disc-side target: "a/b.txt" yields "/a/=a/b.txt".
			int lastPos = currName.lastIndexOf("/");
			if(lastPos != -1){
				currOut.println("/"+currName.substring(0,lastPos)+"/="+currName);
			} else {
				currOut.println("/="+currName);
			}
			// The expected on-disc name (the '=' unescaped), with ':' and '?' replaced by '_'
			// before comparing with what was burned.
			String exp = currName.replace("\\=", "=").replace(":", "_");
			exp = exp.replace("?", "_");
			// Names over 100 characters are cut in the stem, keeping the extension, with a numeric
			// suffix on collision; without a dot late enough to leave a stem to cut, the first 100
			// characters are kept. Only the names list sees the shortened form.
			if(currName.length() > 100){
				lastPos = currName.lastIndexOf(".");
				// For a 120-character name with its dot at 110, tocut is 20 and the stem loses 20
				// characters, giving 100; on a collision it becomes pre+"1"+ext.
				if(lastPos >= currName.length() - 100){
					String pre = currName.substring(0,lastPos);
					String ext = currName.substring(lastPos);
					int tocut = currName.length() - 100;
					pre = pre.substring(0,pre.length()-tocut);
					currName = pre+ext;
					int suffix = 1;
					while(names.contains(currName)){
						currName = pre+(suffix++)+ext;
					}
				} else {
					currName = currName.substring(0,100);
				}
			}

				// expected keeps the full cleaned name, not the shortened one.
				expected.add(exp);
			names.add(currName);
			toDel.add(curr.getAbsolutePath());
			debug("added: "+curr.getAbsolutePath());
		}
		} finally {
			out.close();
			currOut.close();
		}
		// An empty or missing path list, or a failed write of either list, means the lists are not
		// whole, so burning would produce a useless or partial disc.
		if(!currPaths.exists() || currPaths.length()==0 || out.checkError() || currOut.checkError()){
			System.out.println("Could not write temporary file!  Disk full?");
			System.exit(-1);
		}

		List<String> burned = new ArrayList<String>();
		for (int i = 0; i < COPIES; i++) {
			// Each copy is validated against a fresh listing.
			burned.clear();
			if(!watchingDisabled){
				debug("waiting for blank");
			}
			// clean out in buffer
			while (System.in.available() > 0) {
				System.in.read();
			}
			System.out.print("Insert blank dvd and hit enter to burn "
					+ (i > 0 ? "copy " + (i + 1) : "") + "...");
			System.out.flush();
			// Waits for enter or a detected insert, polling every 500 ms; the keystroke is left
			// unread here and is drained before the next prompt.
			while (System.in.available() == 0 && !inserted) {
				Thread.sleep(500);
			}
			// Reset so the next copy waits for a new insert.
			inserted = false;

			debug("blank found, burning");
			String quiet = "";
			if (QUIET) {
				quiet = "-quiet ";
			}
			// -path-list reads .curr, and with a label the volume ID is, for example, "pics001";
			// exec exits the program if growisofs fails.
			exec("growisofs -R -J -Z " + DVD_DEVICE
					+ " -allow-limited-size "+quiet+"-graft-points -joliet-long " + "-path-list "
					+ currPaths.getName() + (LABEL != null ? " -V "+LABEL+padNum(currDisc):""));
			exec("eject " + DVD_DEVICE);
			exec("mount " + MOUNT_POINT);
			spew("Burned files...");
			// Fills burned with the disc's relative names, read from the mount point.
			listFiles("", new File(MOUNT_POINT), burned);

			boolean err = false;
			// Each expected name removes one matching entry, so whatever stays in burned was not
			// expected; missing names set err.
			for (String c : expected) {
				if (!burned.remove(c)) {
					System.err.println("Not burned: " + c);
					err = true;
				}
			}
			debug("removed");

			if (!burned.isEmpty()) {
				for (String b : burned) {
					System.err.println("Extra was burned?? " + b);
					for (String c : burned) {
						System.err.println("extra: " + c);
					}
				}
			}
			// A failed validation is only reported; the sources are still deleted or moved below.
			if (err) {
				System.err.println("Did not validate.  But it mounted, so it's probably a mkisofsesque renaming issue.");
			}
			debug("did validation");
			// fuser -kvm kills processes using the mount so it can be unmounted; its failure is
			// tolerated.
			exec("fuser -kvm " + DVD_DEVICE,false);
			exec("umount " + MOUNT_POINT);
			exec("eject " + DVD_DEVICE);
			System.out.println("Contents "
					+ (i > 0 ? "of copy " + (i + 1) + " " : "") + "validated.");
		}

		idx.delete();
		currPaths.delete();

		// Unless quiet, waits for enter before deleting; files that fail to delete are only
		// reported.
		if (FORCE_DEL) {
			if (!QUIET) {
				while (System.in.available() > 0) {
					System.in.read();
				}
				System.out
						.println("Hit enter to delete successfully burned files...");
				System.in.read();
			}
			System.out.print("Deleting... ");
			System.out.flush();

			int count = 0;
			for (String currName : toDel) {
				File currDel = new File(currName);
				if (currDel.delete()) {
					spew("Removed: " + currName);
					count++;
				} else {
					spew("Could not del: " + currName);
				}
			}
			System.out.println("deleted " + count + " files.");
		} else {
			File outDir = new File("offline");
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			System.out.print("Moving to ./offline/... ");
			System.out.flush();
			int count = 0;
			// Entries in expected are resolved against the working directory; a rename that fails
			// is not counted.
			for (String currName : expected) {
				File from = new File(currName);
				File to = new File(outDir.getAbsolutePath() + "/" + currName);
				to.getParentFile().mkdirs();

				File currParent = from.getParentFile();
				if (from.renameTo(to)) {
					count++;
				}
				// remove parent directories left empty by the move
				while(currParent != null && currParent.delete() ){
					currParent = currParent.getParentFile();
				}
				spew("Moved: " + currName);
			}
			System.out.println("Moved " + count + " files.");
		}
		
		currDisc++;
	}

	/**
	 * Runtime.exec splits cmd on whitespace. exitValue throws until the process ends, so the loop
	 * waits 500 ms at a time, forwarding buffered stdout (unless QUIET) and stderr in between. A
	 * nonzero exit is reported and, if dieOnError is true, ends the program with -1.
	 */
	private static void exec(String cmd, boolean dieOnError) throws IOException,
			InterruptedException {
		System.out.println("Running: " + cmd);
		Process p = Runtime.getRuntime().exec(cmd);
		int exit = -1;
		byte[] buff = new byte[1024];
		
		InputStream pIn = p.getInputStream();
		InputStream pErr = p.getErrorStream();
		while(true){
			try {
				exit = p.exitValue();
				break;
			} catch(IllegalThreadStateException e){
				// wait needs the monitor held, and is used here as a timed 500 ms pause.
				synchronized(Thread.class){
					Thread.class.wait(500);
				}
				while(pIn.available()>0){
					int read = pIn.read(buff);
					if(!QUIET){
						System.out.write(buff,0,read);
					}
				}
				while(pErr.available()>0){
					int read = pErr.read(buff);
					System.err.write(buff,0,read);
				}
			}
		}
		
		if (exit != 0) {
			System.err.println(cmd + " did not exit with zero: " + exit);
			if(dieOnError){
				System.exit(-1);
			}
		}
		
	}

	static void debug(String msg){
		if(DEBUG){
			System.out.println(msg);
		}
	}
	
	/**
	 * Copies each line of in to out until readLine returns null; neither stream is closed here.
	 */
	private static void copy(BufferedReader in, PrintWriter out)
			throws IOException {
		String read = in.readLine();
		while (read != null) {
			out.println(read);
			read = in.readLine();
		}

	}

	/**
	 * Pads to three digits: 7 becomes "007", 42 becomes "042", and 123 or more is unchanged.
	 */
	private static String padNum(int num) {
		String result = num + "";
		if (num < 10) {
			result = "0" + result;
		}
		if (num < 100) {
			result = "0" + result;
		}
		return result;
	}

	public static void spew(String msg) {
		if (!QUIET) {
			System.out.println(msg);
		}
	}

	/**
	 * Options are applied in order, and each one that takes a value reads args[++i]. Unrecognised
	 * arguments are ignored. Because QUIET is still false until --quiet is reached, a --label
	 * placed before it still prints its message.
	 */
	private static void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-h") || args[i].equals("--help")) {
				System.out
						.println("Repeatedly burninates best-fit data DVDs, validating and pruning/moving as it goes.\n"
								+ "Usage: "
								+ Burninator.class.getName()
								+ " [args]\n"
								+ "\t-h,--help Print this help message.\n"
								+ "\t--device <dvddevice> DVD device to burn from (default: "
								+ DVD_DEVICE
								+ ")\n"
								+ "\t--mount <mountpoint> DVD mount point to use (default: "
								+ MOUNT_POINT
								+ ")\n"
								+ "\t--size <TYPE|sizeinbytes> Media capacity, as type or in bytes.  Type is one of CD, DVD, DVD9 (default: "
								+ MEDIA_TYPES[1][0]
								+ ")\n"
								+ "\t--copies <num>  Burn this many copies of the files (default: 1) \n"
								+ "\t--nuke  Automatically delete successfully burned files. (otherwise, moves to ./offline/ directory) \n"
								+ "\t--quiet  Don't spew so much useless crap\n"
								+ "\t--debug  Spew even more useless crap\n"
								+ "\t--README  Dump documentation file\n"
								+ "\t--label <label> Label discs <label>X and dump <label>.idx containing listing of burned files on each disc.");
				System.exit(0);
			} else if (args[i].equals("--device")) {
				DVD_DEVICE = args[++i];
			} else if (args[i].equals("--mount")) {
				MOUNT_POINT = args[++i];
			} else if (args[i].equals("--README")) {
				InputStream readme = Burninator.class.getClassLoader()
						.getResourceAsStream("README.burninate");
				if (readme == null) {
					System.err.println("README.burninate not found in jar?!");
				} else {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(readme));
					try {
						String line = in.readLine();
						while (line != null) {
							System.out.println(line);
							line = in.readLine();
						}
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				System.exit(0);
			} else if (args[i].equals("--copies")) {
				COPIES = Integer.parseInt(args[++i]);
				if(COPIES <= 0){
					System.err.println("Very funny.  Provide a valid number of copies, jackass.");
					System.exit(-1);
				}
			} else if (args[i].equals("--label")) {
				LABEL = args[++i];
				spew("Labelling as: "+LABEL+"X and dumping "+LABEL+".idx after run.");
			} else if (args[i].equals("--size")) {
				// Bytes are tried first, then a case-insensitive type name, so "dvd9" gives
				// 8555000000; an unknown value keeps the current capacity.
				String size = args[++i];
				try {
					MEDIA_LENGTH = Long.parseLong(size);
				} catch (NumberFormatException e) {
					// couldn't parse that, look for a type
					int t = 0;
					for (; t < MEDIA_TYPES.length; t++) {
						if (args[i].toUpperCase().equals(MEDIA_TYPES[t][0])) {
							MEDIA_LENGTH = Long.parseLong(MEDIA_TYPES[t][1]);
							break;
						}
					}
					if (t == MEDIA_TYPES.length) {
						System.err.println("Unknown media size: " + size + ", keeping "
								+ lengthToString(MEDIA_LENGTH));
					}
				}
			} else if (args[i].equals("--nuke")) {
				FORCE_DEL = true;
				System.out.println("Will remove files after successful burn.");
			} else if(args[i].equals("--debug")){
				DEBUG = true;
			} else if (args[i].equals("--quiet")) {
				QUIET = true;
			}
		}
	}

	/**
	 * Deletes a directory that lists as empty or null, then repeats on its parent, stopping at the
	 * first directory with entries.
	 */
	private static void prune(File currDir) {
		if (currDir == null) {
			return;
		}
		File[] files = currDir.listFiles();
		if (files == null || files.length == 0) {
			currDir.delete();
			System.out.println("Pruned empty directory: "
					+ currDir.getAbsolutePath());
			prune(currDir.getParentFile());
		}
	}

	private static void exec(String cmd) throws IOException,
			InterruptedException {
		exec(cmd,true);
	}

	/**
	 * Walks dir recursively, adding slash-joined names relative to dir and skipping any directory
	 * named offline; a name with surrounding spaces is recorded in trimmed form.
	 */
	private static void listFiles(String prefix, File dir, List<String> results) {
		File[] files = dir.listFiles();
		debug("Scanning "+files.length+" files from: "+dir.getAbsolutePath());
		for (File f : files) {
			if (f.isDirectory()) {
				if (!f.getName().equals("offline")) {
					String name = (prefix != "" ? prefix + "/" : "")
							+ f.getName();
					listFiles(name, f, results);
				} else {
					System.out.println("Ignoring offline directory: "
							+ f.getAbsolutePath());
				}
			} else {
				if (!f.getName().trim().equals(f.getName())) {
					File t = new File(f.getName().trim());
					f.renameTo(t);
					f = t;
				}
				String name = (prefix != "" ? prefix + "/" : "") + f.getName();
				spew("\t" + name);
				results.add(name);
			}
		}
	}

	/**
	 * Uses decimal units and truncates to one decimal place: 4600000000 gives "4.6G", 8555000000
	 * gives "8.5G", and 1000 stays "1000.0B".
	 */
	public static String lengthToString(long size) {
		double val = size;
		String units = "B";
		if (size > 1000000000L) {
			val /= 1000000000.0;
			units = "G";
		} else if (size > 1000000L) {
			val /= 1000000.0;
			units = "M";
		} else if (size > 1000L) {
			val /= 1000.0;
			units = "K";
		}
		String valStr = val + "";
		if (valStr.contains(".")) {
			valStr = valStr.substring(0, valStr.lastIndexOf(".") + 2);
		}
		return valStr + units;
	}

	
}
