/*
 * Runs avimerge to join several input files into one output file, building the command from the
 * configured binary path at exec time.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.os.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Avimerge extends Command {

    public static final FileConfigurationEntry CFG_AVIMERGE = new FileConfigurationEntry(
	    "avimerge", new File("/usr/bin/avimerge"), true,
	    "Location of avimerge");
    private final List<String> inputFiles;
    private final File outputFile;

    public Avimerge(List<String> inputFiles, File outputFile) {
	this.inputFiles = inputFiles;
	this.outputFile = outputFile;
    }

    @Override
    public int exec() {
	List<String> cmd = new ArrayList<String>();

	cmd.add(CFG_AVIMERGE.getFileValue().getAbsolutePath());
	cmd.add("-i");
	// Inputs are added exactly as given, not made absolute, so [a.avi, b.avi] gives avimerge -i
	// a.avi b.avi -o followed by the output's absolute path.
	cmd.addAll(inputFiles);
	cmd.add("-o");
	cmd.add(outputFile.getAbsolutePath());
	return super.exec(cmd);
    }
}
