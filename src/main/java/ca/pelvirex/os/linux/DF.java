/*
 * Runs df on a file's absolute path and reads the second output line as a DiskSpace in kilobytes.
 * A non-zero exit throws IOException, and output with no line after the header yields null.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.os.Command;
import ca.pelvirex.os.DiskSpace;
import ca.pelvirex.os.DiskSpaceCalculator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DF extends DiskSpaceCalculator {
    @Override
    public DiskSpace getDiskspace(File fileValue) throws IOException {
	Command cmd = new Command("df", fileValue.getAbsolutePath());
	// Capture is turned on before exec so getCapturedOutput can be read back afterwards.
	cmd.captureOutput();
	if (cmd.exec() == Command.EXIT_SUCCESS) {
	    String captured = cmd.getCapturedOutput();
	    String[] lines = captured.split("\n");
	    if (lines.length > 1) {
		// Fields 1, 2 and 3 are taken as size, used and available; for a line with fields device,
		// 1000, 400, 600 the record holds 1000, 400 and 600 KB.
		List<String> fields = TextUtil.stringToList(lines[1]);

		return new DiskSpace(fileValue.getAbsolutePath(),
			Long.parseLong(fields.get(1)), Long.parseLong(fields
				.get(2)), Long.parseLong(fields.get(3)),
			DiskSpace.UnitSize.KB);
	    } else {
		return null;
	    }
	} else {
	    throw new IOException("Error getting freespace.  See log for details.");
	}
    }
}
