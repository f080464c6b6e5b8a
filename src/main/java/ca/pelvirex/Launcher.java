package ca.pelvirex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Makes a launch script from a program's .ENV file; it is packed into installers, so it uses the
 * JDK only. Arguments: --make-script [scriptFile] envFile [extraArgs...]; the script defaults to
 * the .ENV file's path without its extension.
 *
 * The .ENV file holds NAME=value lines ('#' starts a comment): MAIN is the Java class to run,
 * CLASSPATH its class path (entries separated by ':' or ';', relative ones taken from the .ENV
 * file's folder), JAVA_OPTS the JVM options; any other name is exported to the program's
 * environment. The script runs in the .ENV file's folder and passes the extra arguments, then its
 * own, to the program.
 */
public class Launcher implements Runnable {
	private final String[] args;

	public Launcher(String[] args) {
		this.args = args;
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public void run() {
		if (args.length < 2 || !args[0].equals("--make-script")) {
			throw new IllegalArgumentException("Usage: --make-script [scriptFile] envFile [args...]");
		}
		int pos = 1;
		File script = null;
		if (args.length > 2 && !args[1].toUpperCase().endsWith(".ENV")) {
			script = new File(args[pos++]);
		}
		File env = new File(args[pos++]).getAbsoluteFile();
		if (script == null) {
			script = new File(env.getPath().replaceFirst("\\.[^./]*$", ""));
		}
		String main = null, cp = "", opts = "";
		StringBuilder exports = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(env)); PrintWriter out = new PrintWriter(script)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 1) continue;
				String name = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
				if (name.equals("MAIN")) main = value;
				else if (name.equals("JAVA_OPTS")) opts = value;
				else if (name.equals("CLASSPATH")) {
					for (String entry : value.split("[:;]")) {
						if (entry.isEmpty()) continue;
						File f = new File(entry);
						cp += (cp.isEmpty() ? "" : File.pathSeparator) + (f.isAbsolute() ? f : new File(env.getParentFile(), entry)).getPath();
					}
				}
				else exports.append("export ").append(name).append('=').append(quote(value)).append('\n');
			}
			if (main == null) throw new IOException("No MAIN= line in " + env);
			out.println("#!/bin/sh");
			out.println("# made by " + Launcher.class.getName() + " --make-script from " + env);
			out.print(exports);
			out.println("cd " + quote(env.getParent()));
			out.print("exec java " + opts + (cp.isEmpty() ? "" : " -cp " + quote(cp)) + " " + main);
			for (int i = pos; i < args.length; i++) out.print(" " + quote(args[i]));
			out.println(" \"$@\"");
		}
		catch (IOException e) {
			throw new RuntimeException("Could not make script " + script + " from " + env, e);
		}
		script.setExecutable(true);
		System.out.println("Wrote launch script: " + script);
	}
}
