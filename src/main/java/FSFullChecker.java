/*
 * Reads a table from standard input, skips its header line and checks the fifth column of each row
 * as a percentage, printing a full or ok line per row. The exit status is 1 if any row exceeds
 * 90%, 0 otherwise, and -2 on any exception.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class FSFullChecker {
	public static void main(String args[]) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Skip first line.
			String line = in.readLine();
			int exit = 0;
			// A row that marks full sets exit to 1, and later ok rows never reset it.
			for (line = in.readLine(); line != null; line = in.readLine()) {
				// Splitting on single spaces leaves empty tokens where columns are padded with
				// runs of spaces, so the trimmed non-empty tokens are gathered into norm.
				String cols[] = line.split(" ");
				List<String> norm = new ArrayList<>();
				for (String col : cols) {
					if (col.trim().length() > 0) {
						norm.add(col.trim());
					}
				}
				if (norm.size() == 6) {
					String perc = norm.get(4);
					if (perc.contains("%")) {
						// Drops the last character, so "93%" gives 93, which is above 90 and
						// reported full, while "90%" is ok. A non-numeric value throws, ending the
						// run through the catch with -2.
						int percent = Integer.parseInt(perc.substring(0, perc.length() - 1));
						if (percent > 90) {
							// The name comes from the first raw split token, not from norm.
							out.println(cols[0] + " is " + perc + " full!");
							exit = 1;
						}
						else {
							out.println(cols[0] + " is ok at " + perc + " full.");
						}
					}
					else {
						err.println("Unrecognized line: " + line + " expected percentage in: " + norm.get(4));						
					}
				}
				else {					
					err.println("Unrecognized line: " + line + " Expected 6 cols.");
					for (String col : norm) {
						err.println("'" + col + "'");
					}
				}
			}
			System.exit(exit);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		}
		finally {
			if (out != null) {
				out.flush();
			}
			if (err != null) {
				err.flush();
			}
		}
	}
}
