/*
 * Runs a line-based command session for one client connection. doRun prints the welcome lines,
 * then reads lines, splits each into a command name and space-separated arguments, and dispatches
 * it by name, until input ends or quit clears the running flag. An exception from a command is
 * logged and answered with a 500 line, and the session goes on. The constructor registers help,
 * quit and ping; addCommand adds more, and a command with an existing name replaces the old one.
 * Whenever doRun exits, the server is sent a DisconnectEvent.
 */
package ca.pelvirex.util.io.tiny.telnet;

import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.Util;
import ca.pelvirex.util.io.tiny.TinyClientHandlerImpl;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class TelnetHandler extends TinyClientHandlerImpl {

	public class QuitCommand extends TelnetCommand {
		public QuitCommand() {
			super("quit", "Terminates session");
		}
		public void exec(String[] args) throws Exception {
			// Clearing the flag makes doRun return right after this command instead of reading
			// another line.
			running = false;
			println("Goodbye");
		}
	}

	public class PingCommand extends TelnetCommand {
		private int count;
		public PingCommand() {
			super("ping", "it's pongeriffic");
		}
		public void exec(String[] args) throws Exception {
			count++;
			// Counts per handler: the 20th ping gets one reply and the 50th another, and the 50th
			// resets the count so the cycle repeats.
			if (count==20) {
				println("200: mom, lisa's bugging me!");
			} else if (count==50) {
				println("200: you two behave!");
				count = 0;
			} else {
				println("200: ouch, quitit.");
			}
		}
	}

	public class HelpCommand extends TelnetCommand {
		public HelpCommand() {
			super("help", "Show this help");
		}

		public void exec(String[] args) {
			if (args != null && args.length > 0) {
				// A named command gets usage and parameter lines; a name that isn't registered
				// gets a 404 line.
				TelnetCommand cmd = cmdByName.get(args[0]);
				if (cmd != null) {
					println(cmd.name + ": " + cmd.desc);
					String argstr = "";
					Iterator<ArgDesc> i = cmd.argDescs.iterator();
					while (i.hasNext()) {
						argstr += "<" + i.next().name + "> ";
					}
					println("Usage: " + cmd.name + " " + argstr);
					if (!cmd.argDescs.isEmpty()) {
						println("Params:");
						i = cmd.argDescs.iterator();
						while (i.hasNext()) {
							ArgDesc curr = i.next();
							println("\t" + curr.name + ": " + curr.desc + " (" + ClassUtil.getShortClassName(curr.type) + ")");
						}
					}
				} else {
					println(404, "Unknown command: " + args[0]);
				}
			} else {
				// The map is a TreeMap, so commands are listed in alphabetical order of name.
				Iterator<String> i = cmdByName.keySet().iterator();
				while (i.hasNext()) {
					TelnetCommand curr = cmdByName.get(i.next());
					println(curr.name + ": " + curr.desc);
				}
				println("Try 'help <command>' for detailed command help.");
			}

		}
	}

	private static final Logger log = Logger.getLogger(TelnetHandler.class);
	private boolean running;
	private Map<String,TelnetCommand> cmdByName = new TreeMap<String,TelnetCommand>();

	public TelnetHandler(String name) {
		this.name = name;
		addCommand(new HelpCommand());
		addCommand(new QuitCommand());
		addCommand(new PingCommand());

	}

	public void addCommand(TelnetCommand command) {
		cmdByName.put(command.name, command);
		// The command keeps a back-reference to the handler that registered it.
		command.handler = this;
	}

	protected void doRun() throws IOException {
		try {
			for (String welcome : getWelcomeHeader())
				println(welcome);
			String line = readLine();
			log.debug("Read: "+line);
			running = true;
			while (line != null && running) {
				// Only the first space splits name from arguments, e.g. "help quit" gives cmd
				// "help" and args {"quit"}, while "help " gives args {""}, which help reports as
				// an unknown command.
				int pos = line.indexOf(" ");
				String cmd;
				String[] args;
				if (pos > -1) {
					cmd = line.substring(0,pos);
					args = line.substring(pos+1).split(" ");
				} else { 
					cmd = line;
					// Commands without arguments get null, not an empty array, so exec must check
					// for it, as help does.
					args = null;
				}
				try {
					log.info("Handling command: "+line);
					onCommand(cmd, args);
				} catch (Exception e) {
					log.error("Error while processing "+cmd+"("+Util.concat(args, " ")+")", e);
					println(500, "server error:"+e.getMessage());
				}
				// Returning here skips the next read; the finally block still sends the disconnect
				// event.
				if (!running)
					return;

				line = readLine();
			}

		} catch (SocketException e) {
			// A SocketException ends the session quietly; other IOExceptions propagate after the
			// finally block.
			log.debug("Error reading from "+getContext().getRemoteHost()+".  Closing socket.");			
		} finally {
			ctx.svr.notify(new TinyTelnetServer.DisconnectEvent(this, getContext().getRemoteHost(), getContext().sock));
		}
	}

	protected List<String> getWelcomeHeader() {
		List<String> result = new ArrayList<String>();
		result.add(name+" welcomes "+ctx.getRemoteHost());
		return result;
	}

	protected void onCommand(String cmd, String[] args) throws Exception {
		TelnetCommand currCmd = cmdByName.get(cmd);		
		if (currCmd != null) {
			currCmd.exec(args);
		} else {
			onUnknownCommand(cmd, args);
		}
	}

	protected void onUnknownCommand(String cmd, String[] args) {
		// Replies with a 404-coded line and keeps the session open.
		println(404, "Command not understood: "+cmd);
	}

}
