/*
 * Wraps the mount and umount commands through ExecHelper and parses the mount table. getMountings
 * runs mount with no arguments, captures its output and turns each line into a MountLine, so one
 * unparseable line fails the whole call with ParseException. The other methods return the
 * command's exit code, 0 on success.
 */
package ca.pelvirex.hotmount;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Mount {

	public static Mount getMountings(boolean verbose) throws IOException, ParseException {
		ExecHelper runner = new ExecHelper(new String[]{"mount"}, verbose);
		runner.captureIn();
		int result = runner.execAndWait();
		// A non-zero exit, including ExecHelper's -128 when the process cannot be started, becomes
		// an IOException.
		if (result != 0) {
			throw new IOException("Error running mount.  exit: " + result);
		}
		String in = runner.getCapturedIn();
		String[] lines = in.split("\n");
		return new Mount(lines);
	}
	
	/**
	 * Given only a mount point, mount takes the device, type and options from that point's fstab
	 * entry.
	 */
	public static int mountByLocation(String location, boolean verbose) {
		return new ExecHelper(new String[] {"mount",location}, verbose).execAndWait();
	}

	private List<MountLine> mountLines = new ArrayList<MountLine>();

	private Mount(String[] lines) throws ParseException {
		for (String line: lines) {            
			MountLine mountline = new MountLine(line);
			mountLines.add(mountline);
		}
	}
	
	public List<MountLine> getMountLines() {
		return mountLines;
	}

	public MountLine getLineByDevice(String device) {
		for (MountLine line: mountLines) {
			if (device.equals(line.device)) {
				return line;
			}
		}
		return null;
	}

	public static int mount(String device, String mountPoint) {		
		return new ExecHelper(new String[] {"mount",device,mountPoint}).execAndWait();
	}
	
	public static int mount(String device, String mountPoint, boolean verbose) {
		return new ExecHelper(new String[] {"mount",device,mountPoint}, verbose).execAndWait();
	}

	public static int unmount(String pathOrDevice) {
		return new ExecHelper(new String[] {"umount",pathOrDevice}).execAndWait();
	}
	public static int unmount(String pathOrDevice, boolean verbose) {
		return new ExecHelper(new String[] {"umount",pathOrDevice}, verbose).execAndWait();
	}

}
