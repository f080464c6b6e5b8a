/*
 * Wraps the output file of SaveToFileProcessor in an HTML page: the opening tags and the title go
 * first and a credit line goes last, while subclasses supply process(PageResult).
 */
package ca.pelvirex.util.net.ripper;

public abstract class HTMLCompilerProcessor
		extends SaveToFileProcessor
		implements PageResultProcessor
{
	private String title = "A Book";

	public HTMLCompilerProcessor()
	{
		// Empty.
	}

	public HTMLCompilerProcessor(String fileName)
	{
		super(fileName);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void onBeginRun() throws RipperException
	{
		// The parent opens the PrintWriter out, so it must run before anything is printed.
		super.onBeginRun();
		out.println("<html><head><title>"+title+"</title><body>");
	}

	public void onEndRun() throws RipperException
	{
		out.println("<center><font size=\"-2\">- Ripped with <a href=\"http://ripper.example/index?page=project&name=htmlripper\">Acme Utils HTTP Ripper</a> -</center></body>");
		// The parent flushes and closes out, so the closing line has to be written before this
		// call.
		super.onEndRun();
	}
}
