package ca.pelvirex.java.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Runs an external program and waits for it. Its output (stdout and stderr together) is
 * captured and handed to parseCaptured; with setVerbose the command and its output are echoed.
 */
public class SimpleRunner {

	protected String[] cmd;

	private boolean verbose = false;

	private String captured;

	public SimpleRunner(String[] cmd) {
		this.cmd = cmd;
	}

	public SimpleRunner(List<String> cmd) {
		this(listToArray(cmd));
	}

	protected static String[] listToArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/** Runs the command and returns its exit code. */
	public int exec() throws IOException, InterruptedException {
		return run();
	}

	/** Does the work of exec: starts cmd, collects its output and waits for the exit code. */
	protected int run() throws IOException, InterruptedException {
		if (verbose) {
			// The command is echoed joined by spaces, without quoting.
			System.out.println(String.join(" ", cmd));
		}
		// Merged output lets one reader drain both streams; an unread stderr pipe could fill and
		// block the program.
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		// The program reads this process's standard input.
		builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
		StringBuilder out = new StringBuilder();
		// Read to the end before waitFor so the program never blocks on a full pipe. Bytes are
		// decoded with the default charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line).append('\n');
				if (verbose) {
					System.out.println(line);
				}
			}
		}
		int exit = process.waitFor();
		// Set only after the program exits; if reading fails, the previous output stays.
		captured = out.toString();
		// Called whatever the exit code.
		parseCaptured(captured);
		return exit;
	}

	/** Runs the command and fails with its output when the exit code is not 0. */
	public void execAssert() throws IOException, InterruptedException {
		int exit = exec();
		if (exit != 0) {
			throw new IOException("Command failed with exit code " + exit + ": " + String.join(" ", cmd) + "\n" + captured);
		}
	}

	/** Output is always collected; this keeps it for getCapturedOutput. */
	public void captureOutput() {
	}

	public String getCapturedOutput() {
		return captured;
	}

	public void setVerbose() {
		verbose = true;
	}

	/** Called with the output of every run; the default ignores it. */
	protected void parseCaptured(String captured) {
	}
}
