/*
 * Command-line tool that joins the HTML files of one directory into a single output file.
 * specifyArguments registers the -p, -d, -o and -t options, and run reads them. run builds the
 * chosen HTMLCompilerProcessor, gives it the title and collects the matching files sorted by name.
 * It then calls onBeginRun, feeds each file to process as the body of a PageResult, and calls
 * onEndRun.
 */
package ca.pelvirex.util.net.ripper;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.util.net.ripper.safari.SafariBookCompiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A HTMLFileCompiler appends the html files of a directory, in name order,
 * into a single file using a {@link HTMLCompilerProcessor HTMLCompilerProcessor}.
 *
 */
public class HTMLFileCompiler extends Application
{
	/**
	 * These option handles are set in specifyArguments and are read in run against the
	 * ArgumentContext.
	 */
	private Argument titleArg;
	private Argument outputArg;
	private Argument directoryArg;
	private Argument processorArg;

	static { mainClass = HTMLFileCompiler.class; }

	/**
	 * Creates a new HTMLFileCompiler.
	 */
	public HTMLFileCompiler()
	{
		super("Appends multiple html file in a directory into a single file.");
	}

	protected void specifyArguments(ArgumentSpecification spec)
	{
		// The -p class must be an HTMLCompilerProcessor with a public constructor taking one
		// String, because run builds it reflectively with the output file name.
		processorArg = spec.specArg("-p", "Processor class");
		processorArg.setInstanceValue(SafariBookCompiler.class.getName());
		directoryArg = spec.specArg("-d", "Directory containing *.htm*");
		outputArg = spec.specArg("-o", "Output file.");
		outputArg.setInstanceValue("out.html");
		titleArg = spec.specArg("-t", "Title for output html.");
		titleArg.setInstanceValue("Compiled Output");
	}

	protected void run(ArgumentContext ctx) throws Throwable
	{
		// The processor is built before -d is checked, so a bad -p class fails first.
		HTMLCompilerProcessor processor = (HTMLCompilerProcessor)
				ReflectionCache
				.getCache(Class.forName(processorArg.getValueAsString(ctx)))
				.construct(new Class[] { String.class },
							new Object[] { outputArg.getValueAsString(ctx) });
		processor.setTitle(titleArg.getValueAsString(ctx));
		// -d has no default value, so leaving it out stops the run with its usage text.
		if(!directoryArg.isProvided(ctx))
		{
			throw new IllegalArgumentException("Usage: "+directoryArg.getUsage());
		}
		File dir = new File(directoryArg.getValueAsString(ctx));
		if(!dir.exists() || !dir.isDirectory())
		{
			throw new RuntimeException("The given file must exist and be a directory: "+directoryArg.getValueAsString(ctx));
		}

		// Sort the files.
		Map<String,File> filesByName = new TreeMap<String,File>();
		log.debug("Scanning: "+dir.getAbsolutePath());
		File[] files = dir.listFiles();
		for(int i=0;i<files.length;i++)
		{
			File currFile = files[i];
			// The suffix test runs on the upper-cased name, so case is ignored: "a.HTM" matches,
			// and so does "page.xhtml", because it ends in HTML.
			if(	currFile.getName().toUpperCase().endsWith("HTML") ||
				currFile.getName().toUpperCase().endsWith("HTM"))
			{
				// The TreeMap keeps names in String order, where capitals sort first, so "B.htm"
				// comes before "a.htm".
				filesByName.put(currFile.getName(), currFile);
			}
		}

		int total = filesByName.size();
		log.debug("Found "+total+" files to process.");
		// count starts at 1 for the progress message and is post-incremented, so after the loop
		// count-1 is the number of files read.
		int count = 1;
		processor.onBeginRun();
		for(Iterator<String> i = filesByName.keySet().iterator(); i.hasNext();)
		{
			File currFile = filesByName.get(i.next());
			log.debug("Reading ("+count++ +" of "+total+"): "+currFile.getName());
			// Each file is decoded with the platform default charset and gets "\n" after every
			// line.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(currFile)));
			String read = "";
			String line = in.readLine();
			while(line != null)
			{
				read += line+"\n";
				line = in.readLine();
			}
			in.close();
			// Only the body is filled in; the ripper, the result string and the headers are null.
			PageResult result = new PageResult(null, null, null, read);
			// A page that fails is logged and skipped, and the remaining files are still written.
			try { processor.process(result); }
				catch(RipperException r)
				{ log.warn("An error occured processing: "+currFile.getAbsolutePath(), r); }
		}
		processor.onEndRun();
		log.info("Output "+(count-1)+" pages to: "+outputArg.getValueAsString(ctx));
	}
}
