/*
 * Exception with a message and a nested cause whose PrintWriter stack trace is printed as an
 * indented chain: each throwable prints its message, up to eight frames, then its cause two spaces
 * further in. XML transformer and SAX parse errors also print their line and column, and a SAX
 * exception's wrapped exception is followed as its cause.
 */
package ca.pelvirex.util;

import java.io.PrintWriter;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class NestableException extends Exception 
{	
	public NestableException(String what) {
		super(what);
	}
			
	public NestableException(String message , Throwable nested) 
	{
		super(message, nested);
	}
	
	
	public void printStackTrace(PrintWriter out) {
		printStackTrace(this, out);
	}
	
	private static void printStackTrace(NestableException exception, PrintWriter out) {
		printStackTrace(exception, 0, out);
	}
	
	private static void printStackTrace(Throwable exception, int indent, PrintWriter out) {
		String indentStr = createIndent(indent);
		Throwable cause = null;
		String msg;
		// A transformer error adds its location only when it has a locator, and the location line
		// is indented to match the message.
		if(exception instanceof TransformerException) {
			TransformerException te = (TransformerException) exception;
			SourceLocator locator = te.getLocator();
			msg = te.getMessage() + ((locator != null)?
				"\n"+indentStr+"line:"+locator.getLineNumber()+
				" col:"+locator.getColumnNumber()+
				" url:"+locator.getSystemId() : "");
		} else if(exception instanceof SAXParseException) {
			SAXParseException spe = (SAXParseException)exception; 
			msg = spe.getMessage()+
					"\n"+indentStr+"line:"+spe.getLineNumber()+
					" col:"+spe.getColumnNumber();					
		} else if( exception instanceof SAXParseException ) {
			SAXParseException spe = (SAXParseException)exception; 
			msg = spe.getMessage()+
					"\n"+indentStr+"line:"+spe.getLineNumber()+
					" col:"+spe.getColumnNumber();
			cause = spe.getException();	
		} else if(exception instanceof SAXException) {
			SAXException se = (SAXException)exception;
			msg = se.getMessage();
			cause = se.getException();
		} else {
			msg = exception.getMessage();
		}
		// Falls back to the standard cause when no type-specific cause was set, as for a
		// SAXParseException, which takes the first matching branch above.
		if( cause == null )
			cause = exception.getCause();

		// Prefixes the class name unless the message already starts with it, so a null message
		// prints as the class name followed by ": null".
		if( msg == null || !msg.startsWith(exception.getClass().getName()) )
			msg = exception.getClass().getName() + ": " + msg;
		
		out.println( indentStr + msg ) ;
		
		StackTraceElement[] elems = exception.getStackTrace();
		int toPrint = elems.length;
		boolean hasMore = false;
		// Only the top eight frames print, and a lone ":" line marks that more were cut.
		if( elems.length > 8 ) {
			toPrint = 8;
			hasMore = true;
		}
		for(int i =  0; i < toPrint; i++) {
			out.println(indentStr + "  " +elems[i]);
		}
		
		if( hasMore )
			out.println(indentStr + "  :");
		
		if(cause != null) {
			printStackTrace(cause, indent + 2, out);
		}
	}
	
	private static String createIndent(int indent) {
		String result = "";
		for( int i = 0; i < indent; i++ ) {
			result += " ";
		}
		return result;
	}
}
