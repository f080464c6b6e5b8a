/*
 * Builds and runs a mount command: an optional sudo prefix, the configured mount binary, optional
 * -o loop and -t type, an optional device, and the mount point last. The flags must be set before
 * exec and cannot be unset, e.g. sudo with loop, type iso9660, device a.iso and mount point
 * /mnt/cd gives sudo /bin/mount -o loop -t iso9660 a.iso /mnt/cd, with absolute paths.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.os.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Mount extends Command {

    public static final FileConfigurationEntry CFG_MOUNT = new FileConfigurationEntry(
	    "mount", new File("/bin/mount"), true, "Path to mount binary");

    private boolean loop;
    private String type;
    private File device;
    private final File mountPoint;
    private boolean sudo;

    public Mount(File device, File mountPoint) {
	this.device = device;
	this.mountPoint = mountPoint;
    }

    /**
     * Without a device, only the mount point is passed, leaving mount to look up the rest itself.
     */
    public Mount(File mountPoint) {
	this.mountPoint = mountPoint;
    }

    public void setLoop() {
	this.loop = true;
    }

    public void sudo() {
	this.sudo = true;
    }

    public void setType(String type) {
	this.type = type;
    }

    @Override
    public int exec() {
	List<String> cmd = new ArrayList<String>();

	if (sudo) {
	    cmd.add("sudo");
	}
	cmd.add(CFG_MOUNT.getFileValue().getAbsolutePath());

	if (loop) {
	    cmd.add("-o");
	    cmd.add("loop");
	}
	if (type != null) {
	    cmd.add("-t");
	    cmd.add(type);
	}
	if (device != null) {
	    cmd.add(device.getAbsolutePath());
	}
	cmd.add(mountPoint.getAbsolutePath());
	return super.exec(cmd);
    }
}
