/*
 * Checks an RMI round trip. run binds a new echo object in the registry at the given host and port
 * under a name, looks it up again by that name, and calls echo through the returned object. The
 * message therefore prints in this process, which exported the object. The options default to
 * localhost, port 1099 and the name echo.
 */
package test.ca.pelvirex.util;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.util.net.rmi.RMI;

import java.rmi.RMISecurityManager;

public class RemoteEchoApplication extends Application {
	
	private Argument remoteNameArg;
	private IntegerArgument registryPortArg;
	private Argument registryHostArg;

	static {
		mainClass = RemoteEchoApplication.class;
	}
	
	public RemoteEchoApplication() {
		super("Registers, fetches and envokes and object that echos a String (for testing RMI).");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		registryHostArg = spec.specArg("-registryHost", "Host to register with.");
		registryHostArg.setInstanceValue("localhost");
		registryPortArg = (IntegerArgument)spec.specArg("-registryPort", "Port on RMI server host.", Integer.class);
		registryPortArg.setInstanceValue("1099");
		remoteNameArg = spec.specArg("-remoteName", "Name to bind the echo object as.");
		remoteNameArg.setInstanceValue("echo");
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		// An RMI security manager is installed only when none is present, so one already set is
		// kept.
		if(System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}
		RMI.bind(
				new RemoteEchoerImpl(), 
				remoteNameArg.getValueAsString(ctx),
				registryHostArg.getValueAsString(ctx),
				registryPortArg.getIntValue(ctx));
		// The lookup uses the same name, host and port as the bind. The cast throws if the object
		// bound under that name does not implement RemoteEchoer.
		RemoteEchoer echoer = (RemoteEchoer) RMI.lookup(
					remoteNameArg.getValueAsString(ctx),
					registryHostArg.getValueAsString(ctx),
					registryPortArg.getIntValue(ctx));
		echoer.echo("This is being echo'd by the remote object.  If you can read this, the object " +
				"was successfully stored, retrieved and used.");
	}

}
