/*
 * Base for processors that handle only pages from one PageRipper class and pass each body through
 * the plugins listed in the "plugins" setting. Those plugins are created once, in the constructor.
 * onBeginRun and onEndRun are forwarded to every plugin in list order. process chains the plugins
 * so that each one receives the body returned by the one before it.
 */
package ca.pelvirex.util.net.ripper;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class PluggableProcessor implements PageResultProcessor
{
	private static final ClassConfigurationEntry CFG_PLUGINS =
			new ClassConfigurationEntry("plugins", "", "Plugin classes");

	// Loggers.
	private final Logger log = Logger.getLogger(PluggableProcessor.class);

	// Instance variables.
	private final Class canProcess;
	private final Ripper ripper;
	private final List plugins = new ArrayList();

	/**
	 * Plugins are built with their no-argument constructor.
	 */
	protected PluggableProcessor(Ripper ripper, Class canProcess)
	{
		this.ripper = ripper;
		this.canProcess = canProcess;
		// Plugins are instantiated only when the setting lists at least one class.
		if(!CFG_PLUGINS.getStringValues().isEmpty())
		{
			plugins.addAll(CFG_PLUGINS.getInstances());
		}
	}

	public boolean canProcess(PageResult toProcess)
	{
		// The check uses exact class equality, so a subclass of the configured ripper class does
		// not match.
		return toProcess.getPageRipper().getClass().equals(canProcess);
	}

	/**
	 * Opens the plugins before the first page; {@link #onEndRun()} closes them after the last.
	 */
	public void onBeginRun() throws RipperException
	{
		for(Iterator i = plugins.iterator(); i.hasNext();) { ((ProcessorPlugin) i.next()).onBeginRun(); }
	}

	public void onEndRun() throws RipperException
	{
		for(Iterator i = plugins.iterator(); i.hasNext();) { ((ProcessorPlugin) i.next()).onEndRun(); }
	}

	public void process(PageResult result)
	{
		// Get the body.
		String currBody = result.getBody();
		for(Iterator i = plugins.iterator(); i.hasNext();)
		{
			ProcessorPlugin currPlug = (ProcessorPlugin) i.next();
			try
			{
				// The returned body feeds the next plugin. If a plugin throws, currBody keeps its
				// previous value and the loop moves on.
				currBody = currPlug.process(currBody, result);
			}
			catch(RipperException r)
			{
				log.warn("A RipperException was caught.  Crossing fingers and ignoring.", r);
			}
		}
	}
}
