/*
 * Base for server-side request handlers that are taken from a pool and given a
 * ClientServiceContext holding the client socket and its streams. run calls the subclass's doRun.
 * Afterwards it closes the streams, drops the context and returns the handler to the pool that
 * built it. Any exception from doRun goes to onError, which answers through an error handler
 * obtained from the server. Replies are written as lines of the form code: text and flushed at
 * once.
 */
package ca.pelvirex.util.io.tiny;

import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.util.ClassUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class TinyClientHandlerImpl extends NotifierImpl implements Runnable, TinyClientHandler {

    /**
     * Bundles the server, the client socket and the reader and writer on it. An error handler run
     * from onError is given this same object, so streams it closes are seen as closed here too.
     */
    public static class ClientServiceContext {
        public TinySocketServer svr;

        public BufferedReader in;

        public PrintWriter out;

        public Socket sock;

        public ClientServiceContext(TinySocketServer svr, Socket sock) throws IOException {
            this.sock = sock;
            this.svr = svr;
            in = new BufferedReader(new InputStreamReader(new BufferedInputStream(sock.getInputStream())));
            out = new PrintWriter(sock.getOutputStream());
        }

        public ClientServiceContext(TinySocketServer svr, Socket sock, BufferedReader in, PrintWriter out) {
            this.svr = svr;
            this.sock = sock;
            this.in = in;
            this.out = out;
        }

        public String getRemoteHost() {
            return ((InetSocketAddress)sock.getRemoteSocketAddress()).getHostName();
        }
    }

    private static Logger log = Logger.getLogger(TinyClientHandlerImpl.class);

    private static int id = 0;

    protected String name;

    protected ClientServiceContext ctx = null;

    private TinySocketServer.HandlerPool src;

    private Map<Integer, TinySocketServer.HandlerPool> errorHandlersByCode = new HashMap<Integer, TinySocketServer.HandlerPool>();

    public TinyClientHandlerImpl() {
        // The suffix comes from one static counter shared by all subclasses, so it keeps rising
        // across handler types.
        name = ClassUtil.getShortClassName(getClass()) + id++;
    }

    public void setContext(ClientServiceContext ctx) {
        this.ctx = ctx;
    }

    public ClientServiceContext getContext() {
        return ctx;
    }

    public String getName() {
        return name;
    }

    /**
     * The context is cleared before the handler goes back to its pool. A reused handler that is
     * not given a new context therefore logs an error instead of writing to the previous client.
     */
    public void run() {
        if (ctx == null) {
            log.error("No context has been set.  Call setContext(ctx) in " +
                    TinySocketServer.class.getName() + ".takeHandler().");
            return;
        }

        long start = System.currentTimeMillis();
        try {
            doRun();
        } catch (IOException e) {
            onError(e);
        } catch (Throwable t) {
            onError(t);
        } finally {
            try {
                doClose();
            } catch (IOException e) {
                log.warn("IOException closing socket.");
            }
            ctx = null;
            log.debug("Handled request in: " + (System.currentTimeMillis() - start) + "ms");
            if (src != null) {
                src.returnInstance(this);
            }
        }
    }

    protected void onError(Throwable t) {
        log.error("Error handling request", t);
        // Every error is reported with code 500, using a per-code handler pool if one was
        // registered for 500.
        // The error handler closes the streams it is given and returns itself to its pool.
        ErrorHandler handler = ctx.svr.takeErrorHandler(500, ctx);
        handler.setError(t.getMessage());
        handler.run();
    }

    protected void doClose() throws IOException {
        if (ctx.in == null) {
            return; // already closed by an error handler given this context
        }
        ctx.in.close();
        // Flushes before closing so any pending reply reaches the client.
        ctx.out.flush();
        ctx.out.close();
        ctx.in = null;
        ctx.out = null;
    }

    protected abstract void doRun() throws IOException;

    public void println(String msg) {
        println(100, msg);
    }

    /**
     * For example, code 200 with text ok is written as 200: ok. The writer was built without
     * auto-flush, so each line is flushed here.
     */
    protected void println(int code, String string) {
        String msg = code + ": " + string;
        log.debug("Wrote: " + msg);
        ctx.out.println(msg);
        ctx.out.flush();
    }

    protected void println() {
        ctx.out.println();
        ctx.out.flush();
    }

    /**
     * Returns null once the client has closed its end of the stream.
     */
    protected String readLine() throws IOException {
        String line = ctx.in.readLine();
        log.debug("Read: " + line);
        return line;
    }

    protected void flush() {
        ctx.out.flush();
    }

    public void setSource(TinySocketServer.HandlerPool p) {
        src = p;
    }

}
