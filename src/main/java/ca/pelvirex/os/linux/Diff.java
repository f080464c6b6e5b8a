/*
 * Runs diff -u on two files with output captured as soon as it is constructed, so getResult
 * returns diff's text right away.
 */
package ca.pelvirex.os.linux;

import ca.pelvirex.os.Command;

import java.io.File;
import java.util.Date;

public class Diff extends Command {

    public Date expiry;

    public Diff(File one, File two) {
	super("diff", "-u", one.getAbsolutePath(), two.getAbsolutePath());
	captureOutput();
	this.exec();
    }

    public String getResult() {
	return this.getCapturedOutput();
    }

}
