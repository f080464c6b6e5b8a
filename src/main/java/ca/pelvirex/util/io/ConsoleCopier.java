/*
 * Prints copy progress on one console line that each update overwrites, then ends with a finishing
 * summary.
 */
package ca.pelvirex.util.io;

import ca.pelvirex.java.util.TextUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ConsoleCopier extends Copier {
	public ConsoleCopier() {
		super();
	}

	public ConsoleCopier(InputStream from, OutputStream to) {
		super(from, to);
	}

	protected void onCopy(int numRead, long total, double percent, double bps) {
		// The trailing carriage return sends the cursor back so the next update overwrites this
		// line; a percent outside 0 to 100, such as Copier's -1 for an unknown length, is left
		// out.
		System.out.print(TextUtil.pad(TextUtil.lengthToString(total)
				+ (percent >= 0 && percent <= 100 ? " " + percent + "% " : " ")
				+ bps + " bits/sec\r", 60, " ", true, true));

	}

	protected void onFinish(long total, double bps, double timeInS) {
		System.out.println(TextUtil.pad("Finished in: " + timeInS
				+ " seconds at " + bps + " bits/sec", 60, " ", true, true));
	}

}
