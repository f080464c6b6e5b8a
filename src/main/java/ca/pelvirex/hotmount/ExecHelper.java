package ca.pelvirex.hotmount;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command given as an argument array (Runtime.exec(String[])) and
 * waits for it to exit.
 *
 */
public class ExecHelper {

	private String[] cmd;
	private boolean captureIn = false;
	private String capturedIn;

	byte[] buff = new byte[1024];
	private boolean verbose = false;

	public ExecHelper(String[] cmd) {
		this.cmd = cmd;
	}

	public ExecHelper(String[] cmd, boolean verbose) {	
		this(cmd);
		this.verbose = verbose;
	}

	public int execAndWait() {		
		int exit=-1;
		try {
			if (verbose) {
				System.out.println("Running: " + aryToStr(cmd));
			}
			// The array form passes each element as one argument with no shell, so a partition
			// name or label with spaces stays a single argument.
			Process p = Runtime.getRuntime().exec(cmd);
			InputStream pIn = p.getInputStream();
			InputStream pErr = p.getErrorStream();
			// Polls for exit every 500 ms and drains both streams between polls so a chatty child
			// cannot block on a full pipe.
			while(true) {					
				try {
					exit = p.exitValue();
				}
				catch(IllegalThreadStateException ex) {
					//program has not exited.
					synchronized(this) {
						this.wait(500);
					}
					consume(pIn, pErr);
					continue;
				}
				// After exit, drain, wait 500 ms, drain again so output still buffered in the
				// pipes is picked up before returning.
				consume(pIn, pErr);												
				synchronized(this) {
					this.wait(500);
				}
				consume(pIn, pErr);												
				return exit;
			}
		}
		catch(Exception e) {
			System.err.println("Error running: " + aryToStr(cmd));
			e.printStackTrace(System.err);
			// -128 marks a launch or I/O failure, distinct from any exit code the command itself
			// returned.
			exit = -128;
		}
		return exit;
	}

	/**
	 * Reads only what available() reports, so it never blocks; stdout is always read, and printed
	 * or captured only when asked, while stderr is always copied to System.err.
	 */
	private void consume(InputStream pIn, InputStream pErr) throws IOException {
		while(pIn.available() > 0) {
			int read = pIn.read(buff);					
			String readStr = new String(buff, 0, read);
			if (verbose) System.out.println(readStr);
			if (captureIn) {
				// capturedIn stays null until the first chunk, so a command that prints
				// nothing yields null rather than "".
				if (capturedIn == null)capturedIn = "";
				capturedIn += readStr;
			}

		}

		while(pErr.available() > 0) {
			int read = pErr.read(buff);
			System.err.write(buff, 0, read);				
		}
	}

	public void execAndWaitAssert() throws IOException,	InterruptedException {
		int exit = execAndWait();
		assertZero(exit,cmd);
	}		

	/**
	 * Exits the JVM with the command's code whenever that code is not zero.
	 */
	public static void assertZero(int exit, String[] cmd) {
		if (exit!=0) {
			System.err.println(aryToStr(cmd) + " did not exit with zero: " + exit);
			System.exit(exit);
		}
	}

	private static String aryToStr(String[] cmds) {
		String result = "";
		for (String cmd: cmds) {
			if (result.length() > 0) result += " ";
			result += cmd;
		}
		return result;
	}

	public String getCapturedIn() {
		// Capture must be switched on with captureIn() before execAndWait, otherwise output is
		// discarded.
		if (!captureIn) throw new RuntimeException("DEVELOPER ERROR: Did not capture in, but tried to get it.  Set runner.captureIn=true to capture input");
		return capturedIn;
	}

	public void captureIn() {
		captureIn = true;		
	}
}
