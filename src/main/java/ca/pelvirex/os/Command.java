/*
 * Wraps an external command around SimpleRunner's run() and maps the outcome to an int: run()'s
 * own result, -2 when interrupted, or -1 after printing the stack trace for any other Exception.
 * Subclasses build their arguments at exec() time and pass them to the protected exec overloads,
 * which replace the inherited cmd array before running once.
 */
package ca.pelvirex.os;

import ca.pelvirex.java.run.SimpleRunner;

import java.util.List;

import org.apache.log4j.Logger;

public class Command extends SimpleRunner {
    protected Command() {
	super(new String[0]);
	this.log = Logger.getLogger(this.getClass());
    }

    public static final int EXIT_SUCCESS = 0;

    private transient Logger log;

    public Command(String... cmd) {
	super(cmd);
	this.cmd = cmd;
    }

    public Command(List<String> cmd) {
	super(cmd);
    }

    /**
     * The program goes in slot 0 and each arg shifts up one, so ("ls", {"-l", "/tmp"}) yields ls
     * -l /tmp.
     */
    public Command(String command, String[] args) {
	super(new String[args.length + 1]);
	this.cmd[0] = command;
	for (int i = 0; i < args.length; i++) {
	    this.cmd[i + 1] = args[i];
	}
    }

    @Override
    public int exec() {
	return runOnce();
    }

    private int runOnce() {
	try {
	    return run();
	} catch (InterruptedException e) {

	    return -2;
	} catch (Exception e) {
	    e.printStackTrace();
	    return -1;
	}
    }

    protected int exec(List<String> cmd) {
	// Replaces the inherited argument array and runs it once (not through a subclass's exec()).
	super.cmd = listToArray(cmd);
	return runOnce();
    }

    protected int exec(String[] cmd) {
	super.cmd = cmd;
	return runOnce();
    }
}
