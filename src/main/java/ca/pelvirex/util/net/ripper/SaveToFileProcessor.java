/*
 * Plugin that writes each page body as a line to one file, named by the "saveTo" setting or by a
 * constructor argument. onBeginRun must come first, because out is null until it opens the file.
 * onEndRun flushes and closes the file.
 */
package ca.pelvirex.util.net.ripper;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class SaveToFileProcessor implements ProcessorPlugin
{
	private static final StringConfigurationEntry CFG_SAVE_TO =
			new StringConfigurationEntry("saveTo", "", "File to save to");

	protected PrintWriter out = null;
	/**
	 * The setting is read for every instance, and the one-argument constructor then overwrites it.
	 */
	protected String saveTo = CFG_SAVE_TO.getStringValue();

	public SaveToFileProcessor()
	{
		// Empty.
	}

	public SaveToFileProcessor(String fileName)
	{
		saveTo = fileName;
	}

	public void onBeginRun() throws RipperException
	{
		try
		{
			// The append flag is false, so an existing file is truncated at the start of each run.
			out = new PrintWriter(new FileOutputStream(new File(saveTo), false));
		}
		catch(FileNotFoundException f)
		{
			throw new RipperException("FileNotFoundException accessing: "+saveTo);
		}
	}

	public void onEndRun() throws RipperException
	{
		out.flush();
		out.close();
	}

	public String process(String currBody, PageResult fromResult)
	{
		out.println(currBody);
		// The body is returned unchanged, so later plugins see the same text.
		return currBody;
	}

	public boolean canProcess(PageResult result)
	{
		return true;
	}
}
