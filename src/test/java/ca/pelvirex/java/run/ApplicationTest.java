/*
 * Checks the launcher and the argument parser in three tests. The first runs DirCalc through
 * Application.main. The second checks the exit codes launch returns for help, an unknown flag and
 * a missing directory. The third shows that defaults set on argument objects hold until the flag
 * is given. captureOut swaps System.out around each call so that call's output can be read on its
 * own.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.util.dircalc.DirCalc;

public class ApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System.out is put back in the finally, even when the action throws or an assertEquals inside
	 * the lambda fails, so later code prints to the real stream; the captured bytes are read only
	 * after that restore.
	 */
	private String captureOut(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void dirCalcRunsThroughMain() throws Exception {
		File dir = tmp.newFolder("d");
		Files.write(new File(dir, "six").toPath(), new byte[6]);
		Files.write(new File(dir, "five").toPath(), new byte[5]);
		Files.write(new File(dir, "four").toPath(), new byte[4]);
		// Class.forName initializes DirCalc, running its static initializers, before main is
		// called with only flags and no class to run.
		Class.forName(DirCalc.class.getName());
		String out = captureOut(() -> Application.main(new String[] { "-t", "10", "-d", dir.getPath() }));
		// With a 10-byte target and files of 6, 5 and 4 bytes, the expected choice is 6 + 4 = 10,
		// which fills the target exactly, so five is left out and 0 free is reported.
		assertTrue(out, out.contains("six (6)") && out.contains("four (4)") && !out.contains("five"));
		assertTrue(out, out.contains("Total Size: 10/10 (0 free)"));
	}

	@Test
	public void helpUnknownFlagAndFailure() {
		// launch returns the exit code. --help gives 0 and prints the description and each flag
		// with its default. An unknown -x gives 1 and still prints the usage line for -d. A
		// directory that does not exist gives 1.
		String help = captureOut(() -> assertEquals(0, Application.launch(DirCalc.class, new String[] { "--help" })));
		assertTrue(help, help.contains("Calculates best fit sizes.") && help.contains("-t  Target size (xM,xK,x[B]) (default: 650M)"));
		String unknown = captureOut(() -> assertEquals(1, Application.launch(DirCalc.class, new String[] { "-x", "1" })));
		assertTrue(unknown, unknown.contains("-d  Directory"));
		assertEquals(1, Application.launch(DirCalc.class, new String[] { "-d", new File(tmp.getRoot(), "none").getPath() }));
	}

	@Test
	public void defaultsApplyUnlessFlagGiven() {
		ArgumentSpecification spec = new ArgumentSpecification();
		// specArg returns the argument object for the requested type, so the casts are needed.
		// setInstanceValue sets the value used when the flag is absent, and either alias, here
		// --in, fills it.
		FileArgument file = (FileArgument) spec.specArg(new String[] { "-i", "--in" }, "in", File.class);
		file.setInstanceValue("in.jpg");
		IntegerArgument port = (IntegerArgument) spec.specArg("-p", "port", Integer.class);
		port.setInstanceValue(Integer.valueOf(3080));
		ArgumentContext none = spec.parse(new String[0]);
		assertEquals(new File("in.jpg"), file.getFileValue(none));
		assertEquals(3080, port.getIntValue(none));
		// An empty command line yields the default value 3080, but isProvided still reports false;
		// only the second parse, which has -p, reports true.
		assertTrue(!port.isProvided(none));
		ArgumentContext given = spec.parse(new String[] { "--in", "x.png", "-p", "99" });
		assertEquals(new File("x.png"), file.getFileValue(given));
		assertEquals(99, port.getIntValue(given));
		assertTrue(port.isProvided(given));
	}
}
