package ca.pelvirex.util.net.ripper;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  A {@link Ripper Ripper} pulls a set of related pages.  A single {@link PageRipper PageRipper} is used for each related page.
 *  <br/><br/>
 *  There are 2 main ways to use the Ripper:
 *  <ul>
 *  <li>Setting {@link #CFG_URL CFG_URL} to rip a basic HTML page
 *  <li>Setting {@link #CFG_PAGES CFG_PAGES} to define how to rip advanced pages.
 *  </ul>
 *  <br/><br/>
 *  Separate {@link PageRipper PageRipper} instances can be used, each naming the class of the ripper
 *  for the next page.  Once a page is ripped, the configured {@link PageResultProcessor PageResultProcessors}
 *  that can process it are applied.  Cookies set by a page are sent with the following requests.
 *
 */
public class Ripper extends Application
{
	public static final URLConfigurationEntry CFG_URL =
			new URLConfigurationEntry("url", "", "URL to rip, when ripping basic page");

	public static final ClassConfigurationEntry CFG_PAGES =
			new ClassConfigurationEntry("pageClasses", "", "PageRipper classes for ripping custom pages");

	public static final ClassConfigurationEntry CFG_PROCESSORS =
			new ClassConfigurationEntry("processorClasses", "", "PageResultProcessor classes custom processing");

	static { mainClass = Ripper.class; }

	// Instance variables.
	private final Map<Class<?>, PageRipper> pageRippersByClass = new HashMap<Class<?>, PageRipper>();
	protected Map<String,String> headersByName = new HashMap<String,String>();
	private final Collection<PageResultProcessor> processors = new ArrayList<PageResultProcessor>();
	private final Collection<?> cookies = new ArrayList<Object>();

	private PageRipper firstRipper = null;

	/**
	 * Creates a new Ripper.
	 */
	public Ripper()
	{
		super("Rips a set of pages.");
	}

	protected void run(ArgumentContext ctx) throws Throwable
	{
		// Set up the page rippers.
		try { addPageRipper(new HTTPPageRipper(this, CFG_URL.getURLValue())); }
			catch(ConfigurationException e)
			{
				Iterator i = CFG_PAGES.getInstances(new Class[] { Ripper.class}, new Object[] { this }).iterator();
				// Insertion order decides the first ripper.
				while(i.hasNext()) { addPageRipper((PageRipper) i.next()); }
			}

		// Add processors.
		Iterator i = CFG_PROCESSORS.getInstances().iterator();
		while(i.hasNext()) { addProcessor((PageResultProcessor) i.next()); }

		// Processors that save to a file (or whose plugins do) open it here and close it after the
		// last page.
		for(PageResultProcessor processor : processors)
		{
			if(processor instanceof ProcessorPlugin) { ((ProcessorPlugin) processor).onBeginRun(); }
			else if(processor instanceof PluggableProcessor) { ((PluggableProcessor) processor).onBeginRun(); }
		}
		PageRipper currRipper = firstRipper;
		// The loop ends when a ripper returns null from nextRipper or names an unregistered
		// class.
		while(true)
		{
			log.debug("Ripping with: "+currRipper);
			// Each rip gets a copy of the headers, so cookies added afterwards affect only later
			// requests.
			PageResult result = currRipper.rip(getHeaders());
			log.debug("Ripped content: "+result);
			// Runs before the processors so a processor failure doesn't drop cookies.
			extractCookies(result.getHeaders());
			for(Iterator j = processors.iterator(); j.hasNext();)
			{
				PageResultProcessor processor = (PageResultProcessor) j.next();
				if(processor.canProcess(result))
				{
					log.info("Post processing with: "+processor);
					processor.process(result);
				}
			}
			Class nextClass = currRipper.nextRipper();
			if(nextClass == null) break;
			currRipper = pageRippersByClass.get(nextClass);
			if(currRipper == null)
			{
				log.warn("Could not find instance of ripper class: "+nextClass.getName()+".  Please ensure the class is added to the config.");
				break;
			}
		}
		for(PageResultProcessor processor : processors)
		{
			if(processor instanceof ProcessorPlugin) { ((ProcessorPlugin) processor).onEndRun(); }
			else if(processor instanceof PluggableProcessor) { ((PluggableProcessor) processor).onEndRun(); }
		}
	}

	private Map<String,String> getHeaders()
	{
		// Copy, so a PageRipper changing its map cannot change the stored headers.
		return new HashMap<String,String>(headersByName);
	}

	/**
	 * Expects each Set-Cookie value to be a Collection of Strings, as in
	 * URLConnection.getHeaderFields().
	 */
	protected void extractCookies(Map map)
	{
		for(Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String currName = ""+i.next();
			// The header name is compared ignoring case; a null key becomes "null" and never
			// matches.
			if(currName.toUpperCase().equals("SET-COOKIE"))
			{
				String cookiesStr = "";
				for(Iterator j = ((Collection) map.get(currName)).iterator(); j.hasNext();)
				{
					String currStr = (String) j.next();
					// Cuts only at the exact text "; path=/"; other attributes stay, e.g. "a=1;
					// path=/x" is kept whole.
					int pos = currStr.indexOf("; path=/");
					if(pos > -1)
					{ currStr = currStr.substring(0, pos); }
					cookiesStr += currStr;
					if(j.hasNext()) { cookiesStr += "; "; }
				}
				log.debug("Added cookie: "+cookiesStr);
				// Appends to any existing Cookie header, so a repeated cookie name is sent twice.
				headersByName.put("Cookie",
					(headersByName.get("Cookie") != null ?
						headersByName.get("Cookie")+"; " : "")
						+cookiesStr);
			}
		}
	}

	protected void addProcessor(PageResultProcessor processor)
	{
		log.debug("Added processor: "+processor.getClass().getName());
		processors.add(processor);
	}

	protected void addPageRipper(PageRipper pageRipper)
	{
		log.debug("Added ripper: "+pageRipper.getClass().getName());
		// One instance per class; adding a second of the same class replaces the first in the map
		// but not as firstRipper.
		pageRippersByClass.put(pageRipper.getClass(), pageRipper);
		if(firstRipper == null)
		{ firstRipper = pageRipper; }
	}
}
