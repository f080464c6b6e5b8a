package test.ca.pelvirex.util;

import ca.pelvirex.java.run.SimpleRunner;

public class ProcessTester {

	public static void main(String[] args) {
		try {
			// Lists the root directory with verbose output; execAssert throws on a non-zero exit
			// code, which is printed.
			SimpleRunner runner = new SimpleRunner(new String [] { "ls", "-lah", "/" } );
			runner.setVerbose();
			runner.execAssert();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
