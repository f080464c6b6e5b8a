/*
 * Command-line tool that lists the Jini services registered at a lookup URL or stops one of them.
 * specifyArguments sets up the service id, command and lookup URL arguments, and run reads them.
 * With no id, run prints every match with its index. With an id, it looks the services up again
 * and acts on the item at that index.
 */
package ca.pelvirex.util.net;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.util.net.jini.Jini;
import ca.pelvirex.util.net.jini.JiniService;

import java.util.ArrayList;
import java.util.Collection;

import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;

public class ServiceManager extends Application
{
	private static final ClassConfigurationEntry CFG_PROVIDERS = new ClassConfigurationEntry("serviceProviders", "", "Service provider classes");

	/**
	 * Runs on class load: calls getInstances on the serviceProviders entry, discarding the result,
	 * and names this class as the application's main class.
	 */
	static
	{
		CFG_PROVIDERS.getInstances();
		mainClass = ServiceManager.class;
	}

	private final Collection providers;

	private IntegerArgument serviceArg;
	private Argument lookupArg;
	private Argument commandArg;
	
	/**
	 * Creates ServiceManager.
	 */
	public ServiceManager()
	{
		super("ServiceManager.");
		this.providers = new ArrayList();
	}

	/**
	 * @see Application#specifyArguments(ArgumentSpecification)
	 */
	protected void specifyArguments(ArgumentSpecification spec)
	{
		this.serviceArg = (IntegerArgument)spec.specArg(
			new String[] { "-i", "--service-id" },
			"Service to operate on. If not all services will be listed.",
			Integer.class);
		
		this.commandArg = spec.specArg(
				new String[] { "-c", "--cmd" },
				"Command to execute (one of [stop])");

		this.lookupArg = spec.specArg(
				new String[] { "-u", "--lookup-url" },
				"URL of the lookup service");
		this.lookupArg.setInstanceValue("jini://localhost");
	}

	/**
	 * @see Application#run(ArgumentContext)
	 */
	protected void run(ArgumentContext ctx) throws Throwable
	{
		// Relies on specifyArguments having already set the argument fields.
		if (this.serviceArg.isProvided(ctx))
		{
			if (!this.commandArg.isProvided(ctx))
				throw new IllegalArgumentException("A command must be given to perform an action on a given service.");
			ServiceMatches matches = Jini.lookup(this.lookupArg.getValueAsString(ctx), JiniService.class);
			// The id is an index into this lookup's result, the same numbering the listing prints;
			// e.g. with three matches, ids 0 to 2 pass and 3 is rejected.
			if (this.serviceArg.getIntValue(ctx) >= matches.items.length)
				throw new IllegalArgumentException("Could not find service with given id: " + this.serviceArg.getIntValue(ctx));
			ServiceItem item = matches.items[this.serviceArg.getIntValue(ctx)];
			JiniService service = (JiniService)item.service;
			// The command is trimmed and compared case-insensitively, so " Stop " works; any other
			// command does nothing.
			if (this.commandArg.getValueAsString(ctx).trim().toUpperCase().equals("STOP"))
				service.stop();
		}
		else
		{
			ServiceMatches matches = Jini.lookup(this.lookupArg.getValueAsString(ctx), JiniService.class);
			// Prints totalMatches as the count, while the loop lists only the returned items.
			System.out.println("Found " + matches.totalMatches + " services.");
			if (matches.items.length > 0)
			{
				System.out.println("\nServiceID\tClass\ttoString()");
				for (int i = 0; i < matches.items.length; i++)
				{
					ServiceItem curr = matches.items[i];
					System.out.println(i + "\t" + curr.service.getClass().getName() + "\t" + curr.service);
				}
			}
		}
	}
}
