/*
 * Base for a named telnet command with a description and an ordered list of argument descriptions,
 * which the help command prints. Subclasses implement exec, and the handler field is set when the
 * command is registered with a TelnetHandler.
 */
package ca.pelvirex.util.io.tiny.telnet;

import java.util.ArrayList;
import java.util.List;

public abstract class TelnetCommand {

	public static class ArgDesc {
		public String name;
		public Class  type;
		public String desc;

		public ArgDesc(String name, Class type, String desc) {
			this.name = name;
			this.type = type;
			this.desc = desc;
		}
	}

	public String desc;
	public String name;
	public List<ArgDesc> argDescs = new ArrayList<ArgDesc>();
	public TelnetHandler handler;
	
	public TelnetCommand(String name, String description) {
		this.name = name;
		this.desc = description;
	}
	
	public abstract void exec(String[] args) throws Exception;

	/**
	 * Arguments are listed in help in the order they were added here.
	 */
	public ArgDesc addArgDesc(String name, Class type, String desc) {
		ArgDesc argDesc = new ArgDesc(name, type, desc);
		argDescs.add(argDesc);
		return argDesc;
	}

}
