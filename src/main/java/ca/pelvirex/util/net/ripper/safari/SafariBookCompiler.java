/*
 * Writes every fetched page except the sign-in page into one HTML output. onBeginRun opens a table
 * after the inherited start, and onEndRun closes it before the inherited end. Each process call
 * writes the text between the second and third horizontal-rule markers, with img tags cut out.
 */
package ca.pelvirex.util.net.ripper.safari;

import ca.pelvirex.util.net.ripper.HTMLCompilerProcessor;
import ca.pelvirex.util.net.ripper.PageResult;
import ca.pelvirex.util.net.ripper.RipperException;

public class SafariBookCompiler extends HTMLCompilerProcessor{

	public SafariBookCompiler(){
		super();
	}
	
	public SafariBookCompiler(String fileName){
		super(fileName);
	}
	
	/**
	 * Start and end markers are the same string, so the kept text lies between the second and
	 * third occurrence.
	 */
	private String START_MARKER = "<hr size=\"1\">";
	private String END_MARKER = "<hr size=\"1\">";
	
	public void onBeginRun() throws RipperException{
		super.onBeginRun();
		// Written after super.onBeginRun, which comes before out is first used here.
		out.println("<table width=\"100%\">");
	}

	public void onEndRun() throws RipperException{
		out.println("</table>");
		super.onEndRun();
	}

	/** The sign-in page is not compiled. */
	public boolean canProcess(PageResult result){
		return !(result.getPageRipper() instanceof LoginPageRipper);
	}

	public void process(PageResult result) throws RipperException{
		String body = result.getBody();
		int startIdx = body.indexOf(START_MARKER);
		if(startIdx == -1) throw new RipperException("Expected to find: " + START_MARKER);
		// Skips the first rule. For "a<hr size="1">b<hr size="1">c<hr size="1">d", only "c" is
		// kept.
		startIdx = body.indexOf(START_MARKER, startIdx + START_MARKER.length());
		if(startIdx == -1) throw new RipperException("Expected to find: " + START_MARKER);
		int endIdx = body.indexOf(END_MARKER,startIdx + START_MARKER.length());
		if(endIdx == -1) throw new RipperException("Expected to find: " + END_MARKER);
		body = body.substring(startIdx + START_MARKER.length(),endIdx);
		//remove images
		startIdx = body.indexOf("<img ");
		while(startIdx > -1){
			//look for close.
			endIdx = body.indexOf(">",startIdx);
			// An <img without its ">" is cut to the end of the page.
			body = body.substring(0,startIdx) + ((endIdx < 0) ? "" : body.substring(endIdx + 1));
			// Searches again from the start, because the body has shrunk and old indexes are
			// stale.
			startIdx = body.indexOf("<img ");
		}
		out.println(body);
	}

	
}
