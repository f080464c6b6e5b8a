/*
 * A console demo that waits for either an Enter keypress or a new line appended to /tmp/input,
 * which is created with one line if missing. A background thread skips the file's current content,
 * then polls every 500 ms, printing each added line and setting the shared inserted flag. The main
 * loop clears that flag, drains pending keyboard input, then polls both sources every 500 ms until
 * one fires.
 */
package test.ca.pelvirex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class InputListener {

	public static void main(String[] args) {
		try {
			new InputListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	boolean watching = false;
	boolean inserted = false;
	File logFile = new File("/tmp/input");
	
	public InputListener() throws IOException, InterruptedException {
		if(!(logFile.exists())) {
			PrintWriter out = new PrintWriter(new FileWriter(logFile));
			out.println("Listening for added lines");
			out.flush();
			out.close();
		}
		new Thread() {
			public void run() {
				watching = true;
				try {
					// Existing characters are read and discarded, so only lines added after start
					// are reported.
					BufferedReader in = new BufferedReader(new FileReader(logFile));
					while(in.ready())
						in.read();
					String line;
					while(watching) {
						if(in.ready()) {
							line = in.readLine();
							inserted = true;
							System.out.println("Log line add detected: " + line);
						}
						else
							sleep(500);
					}
				} catch (Exception e) {
					System.err.println("Error watching for insert");
					e.printStackTrace(System.err);
				}
			}
		}.start();
		while(true) {
			inserted = false;
			while(System.in.available() > 0) {
				System.in.read();
			} 
			System.out.print("Hit enter or add lines to: " + logFile.getAbsolutePath());
			System.out.flush();
			while(System.in.available() == 0 && inserted == false) {
				Thread.sleep(500);
			}
			// Either event ends the wait, and Enter is reported only when no line arrived.
			if(inserted == false)
				System.out.println("Enter hit.");
		}
	}
	
	
	
}
