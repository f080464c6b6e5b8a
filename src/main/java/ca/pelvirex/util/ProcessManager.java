package ca.pelvirex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides a streamlined method of executing a process with given parameters and managing
 * the streams from the process into log4j.
 *
 */
public class ProcessManager
{

	/**
	 * Runnable that dumps data from a process's output streams.
	 *
	 */
	public class LogDumper implements Runnable {

		private BufferedReader std;
		private BufferedReader err;
		private ProcessManager ctx;
		
		public LogDumper(ProcessManager ctx, Process proc) {
			super();
			this.std = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			this.err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			this.ctx = ctx;
		}
		public void run() {
			try{
				while(true) {
					// Polling with ready() and a one-second sleep means the thread never blocks on
					// a dead stream; it ends once the process has exited and its output is read.
					boolean alive = ctx.proc.isAlive();
					if( std.ready() || err.ready() ) {
						String line = null;
						if( std.ready() ) {
							line = std.readLine();
							log.debug("  "+this.ctx+" Read: "+line);
							if(logOut != null) {
								logOut.println(line);
								logOut.flush();
							}
						}
						if( err.ready() ) {
							line = err.readLine();
							log.warn("  "+this.ctx+" Error: "+line);
							if(logOut != null) {
								logOut.println("Error: " + line);
								logOut.flush();
							}
						}
					} else if( !alive ) {
						break;
					} else {
						Thread.sleep(1000);
					}
				}
			} catch (IOException e) {
				// Stream died.
			} catch (InterruptedException e) {
				// Close up shop.
			}
			try {
				std.close();
				err.close();
			} catch (IOException e) { }
			if(logOut != null)
				logOut.close();
		}
		
	}

	private static Logger log = Logger.getLogger(ProcessManager.class);

	private String[] args;
	/**
	 * A value below zero marks that no exit code has been recorded yet, so returnedCleanly stays
	 * false until a run completes.
	 */
	private int code = -Integer.MAX_VALUE;
	private static int count = 0;
	private int pid;
	private Process proc;
	private PrintWriter logOut;
	private boolean running;
	private Thread dumper;

	/**
	 * Create a process manager with the command line.
	 * @param args the command line.
	 */
	public ProcessManager(String[] args) {
		this.args = args;
		// The counter is static and not synchronized, so ids from managers created on several
		// threads at once may repeat.
		pid = count++;
	}

	public ProcessManager(List<String> args) {
		this.args = new String[args.size()];
		int count = 0;
		Iterator<String> i = args.iterator();
		while( i.hasNext()) 
			this.args[count++] = i.next();
		pid = ProcessManager.count++;
	}
	
	/**
	 * Run the process and don't wait for the result.
	 */
	public Process execQuiet() {
		try {
			return exec();
		} catch (IOException e) {
			log.warn("Error executing: " + this, e);
		}
		// A null result means the process could not be started.
		return null;
	}

	/**
	 * True after the process has executed if it returned cleanly.
	 * @return true if process returned cleanly
	 */
	public boolean returnedCleanly() {
		return code >= 0;
	}
	
	/**
	 * Run the process and wait for the result.
	 */
	public void execQuietAndWait() {
		try {
			execAndWait();
		} catch (IOException e) {
			log.warn("Error executing: " + this, e);
		}
	}

	/**
	 * Execute the command.
	 * @return the process that is running.
	 * @throws IOException if the process could not be executed
	 */
	public Process exec() throws IOException {
		if( log.isInfoEnabled())
			log.info("Executing: \n\tcmd: " + cmdToString() + "\n\tas: " + this);

		proc = Runtime.getRuntime().exec(args);
		
		dumper = new Thread(new LogDumper(this, proc));
		dumper.start();		
		
		return proc;
	}


	
	/**
	 * Execute the command and wait for it to exit.
	 * @return the execute code.
	 * @throws IOException if the process could not execute.
	 */
	public int execAndWait() throws IOException {
		// The code is reset to -1 so an interrupted wait leaves returnedCleanly false.
		code = -1;
		try {	       
      proc = exec();

			running = true;
			while( running ) {
				synchronized( proc ) {
					// The wait times out after 100 ms so that exitValue can be polled; nothing
					// notifies on the process object.
					proc.wait(100);
				}
				try {
					code = proc.exitValue();						
					running = false;
				} catch (IllegalThreadStateException e) { }
			}
			if( code != 0 )
				log.warn(this + " returned error code: " + code);
			// The output is in the log once the dumper has read it to the end.
			dumper.join();
		} catch (InterruptedException e) {
			log.debug("Interrupted.");
		}
		return code;
	}

	/**
	 * Get the exit value of the last run.
	 * @return the exit value or an error code
	 */
	public Integer getExitValue() {
		if( proc == null ) {			
			// -255 means no process has been started; null means it is still running.
			return -255;
		} else {
			try {
				return proc.exitValue();
			} catch( IllegalThreadStateException e ) { 
				return null;
			}
		}
	}
	
	/**
	 * Get the comman line as a string.
	 * @return the command line.
	 */
	public String cmdToString() {
		String cmdStr = "";
		for( int i = 0; i < args.length; i++ ) {
			cmdStr += args[i];
			if(i+1 < args.length)
				cmdStr += " ";
		}
		return cmdStr;
	}
	
	/**
	 * Get the string for this process handler.
	 * The string is the command followed by a number
	 * starting from 0 for the first process manager created.
	 * @return the string...
	 */
	public String toString(){
		// args[0] must exist, so an empty command line makes this throw.
		return args[0] + pid; 
	}

	/**
	 * Forcibly destroy the process.
	 */
	public void destroy() {
		log.info("Forcibly exiting process.");
		if( proc != null )
			proc.destroy();
	}

	/**
	 * Wait for the managed process to exit.
	 */ 
	public void join() {
		if(proc != null)
			try{
				proc.waitFor();
			} catch (InterruptedException e) {			
			}
	}

	/**
	 * Set the name of the file for the output of the process.
	 * @param log the file of the log to write the output of the process to.
	 * @throws IOException if the log file could not be created
	 */
	public void setLogFile(File log) throws IOException {
		// Setting the log file replaces any earlier writer without closing it, and the file is
		// truncated each time.
		logOut = new PrintWriter(new FileWriter(log, false));
	}
}
