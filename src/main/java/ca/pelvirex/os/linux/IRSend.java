/*
 * Sends infrared commands by running irsend: the configured binary, an optional -d device, the
 * directive, the remote name, then each code in order. The command is rebuilt on every exec, so
 * changes to device take effect on the next call.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.os.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IRSend extends Command {
    public static enum DIRECTIVE {
	SEND_ONCE, SEND_START, SEND_STOP, LIST, SET_TRANSMITTERS
    }

    public static final FileConfigurationEntry CFG_IRSEND = new FileConfigurationEntry(
	    "irsend", new File("/usr/bin/irsend"), true, "Location of irsend.");
    private final DIRECTIVE directive;
    private final String remote;
    private final String[] codes;

    /**
     * Optional; while null, no -d option is passed.
     */
    public File device;

    public IRSend(DIRECTIVE directive, String remote, String code) {
	this(directive, remote, new String[] { code });
    }

    public IRSend(DIRECTIVE directive, String remote, String[] code) {
	this.directive = directive;
	this.remote = remote;
	this.codes = code;
    }

    @Override
    public int exec() {
	List<String> cmd = new ArrayList<String>();

	cmd.add(CFG_IRSEND.getFileValue().getAbsolutePath());
	if (device != null) {
	    cmd.add("-d");
	    cmd.add(device.getAbsolutePath());
	}
	// The enum constant's name is passed as is, so (SEND_ONCE, "tv", "power") with no device gives
	// irsend SEND_ONCE tv power.
	cmd.add(directive.toString());
	cmd.add(remote);
	for (int i = 0; i < codes.length; i++) {
	    cmd.add(codes[i]);
	}
	return super.exec(cmd);
    }

}
