/*
 * Watches the system log for disk attach and detach messages and mounts or unmounts the disk's
 * partitions. The watcher thread hands each attach to onInsert, which waits for partition nodes
 * under /dev, runs fsck and resolves each UUID with vol_id. It then either reuses the partition's
 * fstab mount point or adds a new entry, finding the filesystem type by a trial mount, and mounts
 * by mount point. Each detach goes to onRemove, which kills processes using the drive's mounts and
 * unmounts them; the main thread only starts the watcher and waits for it to end.
 */
package ca.pelvirex.hotmount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class HotMount {
	private static final String LOG_FILE1 = "/var/log/messages";
	private static final String LOG_FILE2 = "/var/log/everything/current";

	public class InsertHandler {
		
	}
	
	public class LogWatcher implements Runnable {

		private File logFile;

		public LogWatcher(File logFile) {
			this.logFile = logFile;
		}
		
		@Override
		public void run() {			
			try {
				System.out.println("Watching log: " + logFile.getAbsolutePath());
				BufferedReader in = new BufferedReader(new FileReader(logFile));
				// Existing content is read past before watching, so only messages written after
				// startup trigger inserts or removals.
				while (in.readLine() != null) {
					//skip to eof
				}
				// At EOF readLine returns null; sleeping 5 s and retrying follows the file as it
				// grows. A log rotated or recreated under the same name is a new file, which is
				// opened and read from its start once the old one is read to its end.
				Object logKey = fileKey();
				while (true) {
					// The key is taken before draining, so a rotation noticed here still lets the
					// old handle be read to its end first; a null key, meaning no file at the
					// path, never triggers a reopen.
					Object currKey = fileKey();
					String read = in.readLine();
					while (read != null) {
						onReadLogLine(read);
						read = in.readLine();
					}
					if (currKey != null && !currKey.equals(logKey)) {
						in.close();
						in = new BufferedReader(new FileReader(logFile));
						logKey = currKey;
						continue;
					}
					Thread.sleep( 5000 );
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
		
		/**
		 * The identity (device and inode) of the file now at the log's path, or null while none is.
		 */
		private Object fileKey() {
			try {
				return Files.readAttributes(logFile.toPath(), BasicFileAttributes.class).fileKey();
			}
			catch(IOException e) {
				return null;
			}
		}

		private void onReadLogLine(String read) {
			// E.g. in "[12.3] sd 6:0:0:0: [sdb] Attached SCSI disk" the first '[' opens the
			// timestamp and the second yields "sdb"; a line lacking a second bracket pair is
			// ignored.
			if (read.contains("Attached SCSI disk")) {
				//the drive name is taken from the second [...] of the line
				int pos = read.indexOf("[");
				if (pos > -1) {
					pos = read.indexOf("[", pos + 1);
					if (pos > -1) {
						int pos2 = read.indexOf("]",pos);
						if (pos2 > -1) {
							String drive = read.substring(pos + 1, pos2);
							System.out.println(drive + " was inserted!");
							onInsert(drive);
						}
					}
				}				
			}
			else if (read.contains("Stopping disk")) {
				// Detach lines use the same second-bracket rule to find the drive name.
				int pos = read.indexOf("[");
				if (pos > -1) {
					pos = read.indexOf("[", pos + 1);
					if (pos > -1) {
						int pos2 = read.indexOf("]",pos);
						if (pos2 > -1) {
							String drive = read.substring(pos + 1, pos2);
							System.out.println(drive + " was removed!");
							onRemove(drive);
						}
					}
				}				
			}
		}

	}
	
	/**
	 * Arguments are handled first, since --help and --readme exit the JVM; after run returns the
	 * process exits 0, and when no log file is found it exits -1.
	 */
	public static void main(String[] args) {		
		HotMount hm = new HotMount();
		parseArgs(args, hm);
		try {
			hm.run();
			System.exit(0);		
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		System.exit(-1);
	}
	
	private boolean verbose = false;

	private static void parseArgs(String[] args, HotMount hm) {
		// Arguments are checked in order and --help or --readme exits at once, so flags after them
		// are never seen; unknown arguments are ignored.
		for (int i=0; i < args.length; i++) {
			String curr = args[i];
			if (curr.equals("--help") || curr.equals("-h")) {
				showHelp();
				System.exit(0);
			}
			if (curr.equals("--readme")) {					
				InputStream in = HotMount.class.getClassLoader().getResourceAsStream("README.hotmount");
				if (in == null) {
					in = HotMount.class.getClassLoader().getResourceAsStream("etc/README.hotmount");
				}
				if (in == null) {
					System.out.println("README.hotmount not found.");
					System.exit(-1);
				}
				byte[] buff = new byte[512];
				try {
					int read = in.read(buff);
					while (read > 0) {
						System.out.write(buff, 0, read);
						read = in.read(buff);
					}
					System.exit(0);
				}
				catch(IOException e) {
					e.printStackTrace(System.err);
					System.exit(-1);
				}
			}			
			if (curr.equals("--verbose") || curr.equals("-v") ) {
				hm.verbose = true;
			}
		}
	}
	
	private static void showHelp() {
		System.out.println("HotMount: mount a hotswap drive.\n" +
				"Sam Doe <sam@hotmount.example>, 2008\n" +
				"Usage: java org.pelvirex.hotmount.HotMount [--help|-h] [--verbose|-v]\n" +
				"Args\n" +
				"\t--help,-h: show this help.\n" + 
				"\t--readme: show the readme file.\n" +
				"\t--verbose,-v: show extra information\n");
	}

	private void run() throws FileNotFoundException {		
		File logFile = new File(LOG_FILE1);
		if (!logFile.exists()) {
			logFile = new File(LOG_FILE2);
		}
		if (!logFile.exists()) {
			throw new FileNotFoundException("Could not find log file.  Tried: " + LOG_FILE1 + ", " + LOG_FILE2);
		}
		
		// Registered before the watcher starts, so the message prints whether the process ends
		// through System.exit or a termination signal.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("hotmount shutting down.");
			}
		});
		
		LogWatcher watcher = new LogWatcher(logFile);
		Thread watcherThread = new Thread(watcher);
		watcherThread.start();	
		try {
			// Waiting on the Thread object returns once the watcher thread ends, because the JVM
			// notifies a thread's monitor when it terminates; the watcher itself exits the JVM on
			// any error.
			synchronized(watcherThread) {
				watcherThread.wait();
			}
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void onInsert(String drive) {
		try {
			List<String> partitions = getPartitionNames(drive);///hmm an issue: device is added before partitions are found.  Must sleep or something.
			int count = 0;
			// The attach message can arrive before the partition nodes exist, so the /dev scan is
			// retried up to five more times at 500 ms intervals, about 2.5 seconds in all.
			while ((partitions.isEmpty()) && (count < 5)) {
				synchronized(Thread.class) {
					try {
						Thread.class.wait(500);
					}
					catch(InterruptedException e) {
						e.printStackTrace(System.err);
					}
				}
				count++;
				partitions = getPartitionNames(drive);
			}
			if (!partitions.isEmpty()) {
				FSTab fstab = new FSTab();		
				for (String pn: partitions) {
					// Errors are caught per partition so one failing partition does not stop the
					// rest from being handled.
					try {
						onPartitionAvailable(pn,fstab);
					}
					catch(IOException e) {
						System.err.println("Error handling insert with partition: " + pn);
						e.printStackTrace(System.err);
					}
					catch(ParseException e) {
						System.err.println("Error handling insert with partition: " + pn);
						e.printStackTrace(System.err);
					}
				}						
			}
		}
		catch(IOException e) {
			System.err.println("Error on insert of: " + drive);
			e.printStackTrace(System.err);					
		}
	}

	/**
	 * Lists /dev entries whose names start with the drive name but differ from it, e.g. "sdb"
	 * yields "sdb1" and "sdb2" but not "sdb"; an empty list means no partition node exists yet.
	 */
	private List<String> getPartitionNames(String drive) {
		List<String> names = new ArrayList<String>();
		File dev = new File("/dev");
		File[] files = dev.listFiles();
		for (File file: files) {
			if (file.getName().startsWith(drive)) {
				if (!file.getName().equals(drive)) {
					names.add(file.getName());
				}
			}
		}
		if (names.isEmpty()) {
			System.out.println("No partitions on: " + drive);
		}
		return names;
	}

	private void onPartitionAvailable(String partitionName, FSTab fstab) throws IOException, ParseException {
		int exit = new ExecHelper(new String[]{"fsck","-y","/dev/"+partitionName}, verbose).execAndWait();
		if (exit !=0 ) {
			System.err.println("Error running fsck on: /dev/" + partitionName + "  exit: " + exit);
		}
		String uuid = getUUID(partitionName);
		if (uuid == null) {
			System.out.println("Could not resolve: " + partitionName + " to uuid!");
		}
		else {				
			System.out.println(partitionName + " has UUID: " + uuid);
			FSTabLine line = fstab.getLineByUUID(uuid);
			String location;
			// No entry for this UUID means a new disk: a mount point is chosen, the type probed,
			// the entry added and fstab saved, all before mounting.
			if (line == null) {
				String label = getPartitionLabel(partitionName);
				if (label != null) {
					location = "/media/" + label;
				}
				else {
					// Without a usable label the lowest free /media/misc-N from 1 up is taken,
					// e.g. with misc-1 and misc-2 already in fstab the result is /media/misc-3.
					int count = 1;
					location = "/media/misc-" + count;					
					while (fstab.getLineByLocation(location) != null) {
						count++;
						location = "/media/misc-" + count;
					}
				}
				 
				String partitionType = determinePartitionType(partitionName);
				// When the type cannot be found, nothing is written to fstab and the partition is
				// left unmounted.
				if (partitionType == null) {
					System.err.println("Could not determine partition type for partition: " + partitionName); 
					return;
				}
				line = FSTabLine.newUUIDLine(uuid, location, partitionType);				
				new File(location).mkdirs();
				fstab.addLine(line);
				fstab.save();
				System.out.println("New disk.  Added line to fstab:\n" + line);
			}
			else {
				location = line.getLocation();
			}
			
			exit = Mount.mountByLocation(location, verbose);
			if (exit == 0) {
				System.out.println("Partition: " + partitionName + " was mounted at: " + location + "!");
			}
			else {
				System.err.println("Error mounting: " + partitionName + " to: " + location);
			}
		}		
	}	

	private String getPartitionLabel(String partitionName) {
		// The trimmed output of the label query is the label; a non-zero exit, empty output or a
		// name unfit for a directory gives null, so a generated name is used instead.
		ExecHelper runner = new ExecHelper(new String[] {"vol_id","--label","/dev/"+partitionName}, verbose);
		runner.captureIn();
		int result = runner.execAndWait();
		if (result != 0) {
			System.err.println("Error resolving uuid.  See log.");
			return null;
		}
		String in = runner.getCapturedIn();
		if (in == null) return null;
		in = in.trim();
		if (in.isEmpty()) return null;
		if (!isMountDirName(in)) {
			System.err.println("Label of " + partitionName + " is not usable as a mount directory name, using a generated one.");
			return null;
		}
		return in;
	}

	/**
	 * Rejects "." and ".." and any name with a slash, backslash, whitespace or control character,
	 * e.g. "My Disk" fails on its space.
	 */
	private static boolean isMountDirName(String name) {
		if (name.equals(".") || name.equals("..")) return false;
		for (char c: name.toCharArray()) {
			if (c == '/' || c == '\\' || Character.isWhitespace(c) || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

	private String determinePartitionType(String partitionName) throws IOException, ParseException {
		// Probes the type by mounting the partition at /tmp/hotmount and reading its entry back
		// from the mount table; null if the trial mount fails or no entry matches the exact device
		// path.
		File destMountPoint = new File("/tmp/hotmount");
		if (!destMountPoint.exists()) {
			destMountPoint.mkdirs();
		}
		try {
			int mountExit = Mount.mount("/dev/" + partitionName, destMountPoint.getAbsolutePath(), verbose);
			if (mountExit != 0) return null; // error mounting
			Mount mounted = Mount.getMountings(verbose);			
			MountLine line = mounted.getLineByDevice("/dev/" + partitionName);
			// The probe mount is undone before returning so the partition can later be mounted at
			// its real place; the finally removes the directory, which only succeeds while it is
			// empty.
			Mount.unmount(destMountPoint.getAbsolutePath(), verbose);
			destMountPoint.delete();
			if (line == null) return null;
			return line.type;
		}
		finally {
			destMountPoint.delete();
		}		
	}

	private String getUUID(String partitionName) {
		ExecHelper runner = new ExecHelper(new String[] {"vol_id","/dev/"+partitionName}, verbose);
		runner.captureIn();
		int result = runner.execAndWait();
		if (result != 0) {
			System.err.println("Error resolving uuid.  See log.");
			return null;
		}
		String in = runner.getCapturedIn();
		
		//now we get something like:
		//ID_FS_TYPE=ext3\n
		//ID_FS_VERSION=1.0\n
		//ID_FS_UUID=daf39d59-f3f9-4575-8354-a6ef69df59af\n
		String[] lines = in.split("\n");
		for (String line: lines) {
			if (line.contains("ID_FS_UUID")) {
				String[] parts = line.split("=");
				if (parts.length < 2) {
					System.err.println("Expected uuid as [1] in: " + line + "\nfrom:\n" + in);
					return null;
				}
				return parts[1];
			}			
		}
		return null;		
	}

	private void onRemove(String drive) {
		try {
			List<MountLine> lines = Mount.getMountings(verbose).getMountLines();
			List<String> mountedPartitions = new ArrayList<String>();
			for (MountLine line: lines) {
				// A prefix match on "/dev/" plus the drive name catches every partition of it,
				// e.g. /dev/sdb1 and /dev/sdb2 for sdb, as well as the drive node itself.
				if (line.device.startsWith("/dev/" + drive)) {
					mountedPartitions.add(new File(line.device).getName());
				}
			}
			if (mountedPartitions.isEmpty()) {
				System.out.println("No partitions of: " + drive + " are mounted.");
			}
			else {
				for (String mountedPartition: mountedPartitions) {
					onRemovePartition(mountedPartition, lines);
				}
			}
		}
		catch(IOException e) {
			System.err.println("Error getting mountings");
			e.printStackTrace(System.err);
		}
		catch(ParseException e) {
			System.err.println("Error getting mountings");
			e.printStackTrace(System.err);
		}	
	}

	private void onRemovePartition(String partitionName, List<MountLine> lines) {
		List<MountLine> mountings = new ArrayList<MountLine>();
		for (MountLine line: lines) {
			if (line.device.equals("/dev/"+partitionName)) {
				mountings.add(line);
			}
		}
		if (mountings.isEmpty()) {
			System.out.println(partitionName + " is not mounted");
		}
		else {
			for (MountLine line: mountings) {
				// Processes holding the mount point are killed first so umount is not refused as
				// busy; fuser's exit code is ignored.
				ExecHelper killFuser = new ExecHelper(new String[] {"fuser","-kvm",line.mountedAt}, verbose);
				killFuser.execAndWait();
				int exit = Mount.unmount(line.mountedAt, verbose);
				if (exit == 0) {
					System.out.println("Unmounted " + line.mountedAt);
				}
				else {
					System.err.println("Error unmounting: " + line.mountedAt);
				}
			}
		}
	}


}
