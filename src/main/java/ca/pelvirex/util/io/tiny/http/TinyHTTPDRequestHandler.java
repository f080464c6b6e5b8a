/*
 * Base class for HTTP handlers on the tiny socket server. setContext stores an HTTPServiceContext,
 * and doRun passes its parsed request and empty response to the subclass's handleRequest. doRun
 * then writes the status line, fixed headers, the response's own headers, a blank line and the
 * body to the socket. Any throwable from handling or writing goes to an error handler that the
 * server supplies for code 500. The context is cleared after each run, so setContext must be
 * called before every doRun.
 */
package ca.pelvirex.util.io.tiny.http;

import ca.pelvirex.util.io.tiny.ErrorHandler;
import ca.pelvirex.util.io.tiny.TinyClientHandlerImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public abstract class TinyHTTPDRequestHandler extends TinyClientHandlerImpl {

    /**
     * Bundles the socket's reader and writer with the parsed request and a fresh response for one
     * exchange.
     */
    public static class HTTPServiceContext extends ClientServiceContext {
        public HTTPRequest req;
        public HTTPResponse resp = new HTTPResponse();
        

        /**
         * Wraps the socket streams itself and parses the request head immediately, so a malformed
         * head throws ParseException from the constructor.
         */
        public HTTPServiceContext(TinyHTTPDServer svr, Socket sock)
                throws IOException, ParseException {
            super(svr, sock);
            this.sock = sock;
            in = new BufferedReader(new InputStreamReader(new BufferedInputStream(sock.getInputStream())));
            out = new PrintWriter(sock.getOutputStream());
            req = new HTTPRequest(in);
        }

        /**
         * For a request that could not be parsed (req stays null), so it can be answered with an
         * error page.
         */
        public HTTPServiceContext(TinyHTTPDServer svr, Socket sock, HTTPRequest req) throws IOException {
            super(svr, sock);
            this.req = req;
        }
        

        /**
         * Uses a reader and writer supplied by the caller, then parses the request from that
         * reader.
         */
        public HTTPServiceContext(TinyHTTPDServer svr, Socket sock,
                BufferedReader in, PrintWriter out) throws IOException, ParseException {
            super(svr,sock,in,out);
            req = new HTTPRequest(in);
        }
    }

    
    private static final Logger log = Logger.getLogger(TinyHTTPDRequestHandler.class);
    /**
     * Server header value, built once from JVM and OS system properties.
     */
    private static final String VERSION = "TinySocketServer/0.1 java-" + 
        System.getProperty("java.vm.version") + " " + 
        System.getProperty("os.name") + " " +
        System.getProperty("os.version");

    /**
     * SimpleDateFormat is not thread-safe, so each handler thread formats the Date header with a
     * formatter of its own.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z"));

    private HTTPServiceContext httpCtx;

    /**
     * The cast means this handler works only with an HTTPServiceContext; any other context type
     * throws ClassCastException.
     */
    @Override
    public void setContext(ClientServiceContext ctx) {
        super.setContext(ctx);
        this.httpCtx = (HTTPServiceContext) ctx;
    }

    @Override
    protected void doRun() throws IOException  {
        // Calling doRun with no context set since the last run only logs and returns.
        if (httpCtx == null) {
            log.error("Call setHTTPRequestContext(httpCtx) before handling request");
            return;
        }
        // The request's Host header is copied into the response headers; when req is null this
        // step is skipped.
        if (httpCtx.req != null)
            httpCtx.resp.addHeader("Host", httpCtx.req.getHeaderValue("Host")); 
        
        try {
            handleRequest(httpCtx.req, httpCtx.resp);

            // Status line from the code and reason set during handleRequest, e.g. HTTP/1.1 404 Not
            // Found.
            println("HTTP/1.1 " + httpCtx.resp.getCode() + " " + httpCtx.resp.getCodeDesc());
            println("Host: " + ctx.svr.getHost());
            
            println("Date: " + DATE_FORMATTER.get().format(new Date()));
            println("Server: " + VERSION);
            println("Content-Type: " + httpCtx.resp.getContentType());
            for (Iterator<String> i = httpCtx.resp.getHeaderNames().iterator(); i.hasNext();) {
                String name = i.next();
                // getHeaderValueByName joins multiple values with commas, so each header name is
                // written on one line.
                String value = "" + httpCtx.resp.getHeaderValueByName(name);
                println(name + ": " + value);
            }
            
            println("Connection: keep-alive");
            println();                        

            Reader bodyReader = httpCtx.resp.getBodyReader();
            if (bodyReader != null) {
                char buffer[] = new char[1024];
                int read;
                read = bodyReader.read(buffer);
                // Copies the body in 1024-character chunks, and a CRLF follows it.
                while (read > 0) {
                    ctx.out.write(buffer,0,read);                    
                    read = bodyReader.read(buffer);
                }

                println();                
            }                        

            flush();
        } catch (Throwable t) {
            log.warn("Caught exception delivering page", t);
            
            // On failure the server supplies an error handler bound to this context with code 500.
            // A missing parameter passes only its message; any other throwable is passed whole, so
            // a handler such as HTTPErrorHandler can show its trace.
            ErrorHandler err = ctx.svr.takeErrorHandler(HTTPResponse.CODE_ERROR, httpCtx);
            if (t instanceof NoSuchParamException) {
                err.setError(t.getMessage());
            } else {
                err.setError(t);
            }
            err.run();
            return;
        } finally {
            httpCtx = null; //Don't let these stack up
        }
        
    }

    /**
     * Subclasses fill resp from request. request is null when the context was built with the
     * constructor that takes a null request, and anything thrown takes the 500 path in doRun.
     */
    protected abstract void handleRequest(HTTPRequest request, HTTPResponse resp) throws Throwable;

    /** HTTP lines go out as they are, without the line protocol's status prefix. */
    public void println(String msg) {
        // Flushing after every line sends each header line out at once.
        ctx.out.print(msg + "\r\n");
        ctx.out.flush();
    }

    /**
     * Writes only CRLF, e.g. the blank line that ends the headers.
     */
    protected void println() {
        println("");
    }

}
