package ca.pelvirex.util;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Reencoder extends Application {

	static {
		mainClass = Reencoder.class;
	}

	private FileArgument dirArg;
	private FileArgument lameArg;
	private FileArgument flacArg;
	private FileArgument outDirArg;
	
	public Reencoder() {
		super("Reencodes flac to lame");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		dirArg = (FileArgument) spec.specArg(new String[] { "-d", "--directory" }, "Directory in which to re-encode files.", File.class);
		dirArg.setInstanceValue(".");
		outDirArg = (FileArgument) spec.specArg(new String[] { "-o", "--out-dir" }, "Output directory", File.class); 
		outDirArg.setInstanceValue(".");
		lameArg = (FileArgument) spec.specArg(new String[] { "--lame" }, "Path to lame", File.class);
		lameArg.setInstanceValue("/usr/bin/lame"); // assume it is here.
		flacArg = (FileArgument) spec.specArg(new String[] { "--flac" }, "Path to flac", File.class);
		flacArg.setInstanceValue("/usr/bin/flac"); // assume it is here.
	}
	
	/**
	 * Quote a value for literal use in a shell script.
	 */
	private static String shellQuote(String value) {
		// Inside single quotes only a quote needs escaping, so each one closes the quoting, adds
		// an escaped quote, and reopens; "a'b" becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	protected void run(ArgumentContext ctx) throws Throwable {
		File dir = dirArg.getFileValue(ctx);
		File outDir = outDirArg.getFileValue(ctx);
		
		// listFiles returns null when the directory does not exist, which makes the loop throw.
		File[] files = dir.listFiles();
		Collection<File> flacs = new ArrayList<File>();
		// The script is a private temporary file of this run, so concurrent runs keep their own.
		File script = File.createTempFile("reencode", "");
		
		for(int i = 0; i < files.length; i++) {
			File currFile = files[i];
			// The match ignores case, so ".flac" and ".FLAC" are both found.
			if( currFile.getAbsolutePath().toUpperCase().endsWith(".FLAC") ) {
				flacs.add(currFile);
			}
		}
		
		if( !flacs.isEmpty() ) {
			
			if(!outDir.exists())
				outDir.mkdirs();
			
			System.out.println("Reencoding " + flacs.size() + " flacs in: " + dir.getAbsolutePath());
			
			Iterator<File> i = flacs.iterator();
			
			while(i.hasNext()) {
				File currFile = i.next();
				PrintStream out = new PrintStream(new FileOutputStream(script, false));				
				// The mp3 name keeps everything before the first ".FLAC", ignoring case.
				File outfile = new File(outDir, currFile.getName().substring(0, currFile.getName().toUpperCase().indexOf(".FLAC"))+".mp3");
				// The tool paths are inserted without quoting, so they must not contain spaces.
				String command = flacArg.getValueAsString(ctx) + " -d -c " + shellQuote(currFile.getAbsolutePath()) + " | " +  lameArg.getValueAsString(ctx) + " -h -b 128 - " + shellQuote(outfile.toString());
				System.out.println("Executing command: " + command);
				out.println(command);
				
				out.flush();
				out.close();
				
				// The script is run through sh because the command relies on a pipe; its output
				// goes to this program's own streams, so a long encode can't fill a pipe.
				Process exec = new ProcessBuilder("/bin/sh", script.getAbsolutePath()).inheritIO().start();
				exec.waitFor();
			}
			
		}
		
		System.out.println("done.");		
	}


}
