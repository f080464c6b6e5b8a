/*
 * Serves HTTP on top of the socket server base by picking a handler for each accepted connection.
 * takeHandler parses the request into a service context, then looks up a handler pool by the
 * request's file path, trimming trailing segments until a registered prefix matches, and hands the
 * context to an instance from that pool. With no match it falls back to the default handlers or,
 * if there are none, to the 404 error handler, which the constructor sets to HelpHandler so that
 * the page lists described prefixes. Header parse failures go to a 400 error handler instead.
 */
package ca.pelvirex.util.io.tiny.http;

import ca.pelvirex.util.io.tiny.ErrorHandler;
import ca.pelvirex.util.io.tiny.TinyClientHandler;
import ca.pelvirex.util.io.tiny.TinyClientHandlerImpl;
import ca.pelvirex.util.io.tiny.TinySocketServer;

import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TinyHTTPDServer extends TinySocketServer {
	/**
	 * Builds the 404 page from the owning server's description map. Its ErrorHandler setters do
	 * nothing, so any error text or code passed in never reaches the page.
	 */
	public static class HelpHandler extends TinyHTTPDRequestHandler implements ErrorHandler {
		private TinyHTTPDServer svr;
		public HelpHandler(TinyHTTPDServer svr) {
			this.svr = svr;
		}
		protected void handleRequest(HTTPRequest request, HTTPResponse resp) {
			
			log.debug("Got help request from: "+request.getHost());
			resp.setCode(HTTPResponse.CODE_NOT_FOUND);
			// The query string is escaped before it is echoed; a null query string comes back null
			// and is concatenated as the text "null".
			String body = "<html><head><title>TinyHTTPDServer</title></head><body><b>404 NOT FOUND</b>.  No handler for: "+escapeHtml(request.getQueryString());
			if (!svr.descriptionsByPrefix.isEmpty()) {
				body += "<p/>The following operations have been described:<ul>";
				Iterator<String> i = svr.descriptionsByPrefix.keySet().iterator();
				while (i.hasNext()) {
					String prefix = i.next();
					// Entries come out in HashMap order, not in the order they were registered.
					body +="<li><a href=\""+prefix+"\">"+prefix+"</a>: "+svr.descriptionsByPrefix.get(prefix);
				}
				body += "</ul>";
			}
			body += "</body>";
			resp.setBody(body);
			
		}

		// Escapes client-supplied text before it is echoed into the page
		private static String escapeHtml(String text) {
			if (text == null) {
				return null;
			}
			// Each special character grows to an entity, e.g. "a<b" becomes "a&lt;b", so the
			// length is only a starting capacity.
			StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
				}
			}
			return sb.toString();
		}
		
		public void setError(String message) {
		}
		
		public void setError(String message, Throwable cause) {
		}
		
		public void setError(Throwable cause) {
		}
		
		public void setCode(int code) {
		}
	}
	
	public static final Logger log = Logger.getLogger(TinyHTTPDServer.class);
	/**
	 * Keys are exact path prefixes; registering the same prefix again replaces the earlier pool.
	 */
	private Map<String,HandlerPool> urlHandlersByPrefix = new HashMap<String,HandlerPool>();
	/**
	 * Only the overloads that take a description add an entry here, so only those prefixes appear
	 * on the help page.
	 */
	private Map<String,String> descriptionsByPrefix = new HashMap<String,String>();
	
	public TinyHTTPDServer(int port, Class defaultHandlerClass) throws IOException {
		super(port, defaultHandlerClass);
		// Other error codes are served by HTTPErrorHandler, and 404 is then given HelpHandler,
		// built with this server as its constructor argument so it can read the description map.
		this.errorHandlerClass = HTTPErrorHandler.class;
		addErrorHandler(HTTPResponse.CODE_NOT_FOUND, HelpHandler.class, new Class[] { TinyHTTPDServer.class}, new Object[] {this});	
	}
	
	public TinyHTTPDServer(int port) throws IOException {
		this(port, null);
	}
	
	public void addURLHandler(String prefix, Class handler) {
		// Uses a pool prime of 5.
		addURLHandler(prefix, handler, 5);
	}
	
	public void addURLHandler(String prefix, Class handler, int prime) {
		urlHandlersByPrefix.put(prefix, new HandlerPool(this, handler, prime));
	}
	
	public void addURLHandler(String prefix, HandlerPool pool) {
		urlHandlersByPrefix.put(prefix, pool);
	}
	
	protected TinyClientHandler takeHandler(Socket sock) throws IOException {
		TinyClientHandler handler = null;
		try {
			TinyHTTPDRequestHandler.HTTPServiceContext hCtx = createHTTPContext(sock);
			log.info("Request for: "+hCtx.req.getQueryString());
			String file = hCtx.req.getFile();
			// The exact file path is tried before any trimming.
			HandlerPool pool = urlHandlersByPrefix.get(file);
			// Strips one trailing path segment per pass, so a request for "/a/b/c" tries "/a/b/c",
			// then "/a/b", then "/a", then "/" before giving up.
			while (pool==null) {
				int pos = file.lastIndexOf("/");
				// A path with no slash left, including the empty string that remains after the
				// root is trimmed, ends the search unmatched.
				if (pos==-1) {
					break;
				}
				file = file.substring(0, pos);
				// Trimming "/a" leaves "", which is looked up as the root "/".
				pool = urlHandlersByPrefix.get(file.length() == 0 ? "/" : file);
			}
			if (pool==null) {
				if (defaultHandlers==null) {
					handler = takeErrorHandler(HTTPResponse.CODE_NOT_FOUND, hCtx);
				} else {
					// With no matching prefix, a default handler gets the parsed context.
					handler = (TinyClientHandlerImpl) defaultHandlers.takeInstanceQuiet();
					handler.setContext(hCtx);
				}
			} else {
				handler = (TinyHTTPDRequestHandler)pool.takeInstanceQuiet();
				handler.setContext(hCtx);
			}
		} catch (ParseException e) {
			// Header parsing failed, so the error handler gets an HTTP context without a request
			// on the same socket, and answers 400.
			ErrorHandler eH = takeErrorHandler(HTTPResponse.CODE_BAD_REQUEST,
					new TinyHTTPDRequestHandler.HTTPServiceContext(this, sock, null));
			// The parser's message is passed on, although an error handler may ignore it, as
			// HelpHandler does.
			eH.setError("Bad headers: "+e.getMessage());
			handler = eH;
		}
		return handler;
	}

	protected TinyHTTPDRequestHandler.HTTPServiceContext createHTTPContext(Socket clientSock) throws IOException, ParseException {
		return new TinyHTTPDRequestHandler.HTTPServiceContext(this, clientSock);
	}

	public void addURLHandler(String mount, Class handlerClass, Class[] initClasses, Object[] initValues) {
		urlHandlersByPrefix.put(mount, new HandlerPool(this, handlerClass, initClasses, initValues));
	}

	public void addURLHandler(String prefix, Class handler, Class[] classes, Object[] objects, String description) {
		addURLHandler(prefix, handler, classes, objects);
		descriptionsByPrefix.put(prefix, description);
	}
	
	public void addURLHandler(String prefix, Class handler, String description) {
		addURLHandler(prefix, handler);
		descriptionsByPrefix.put(prefix, description);
	}
}
