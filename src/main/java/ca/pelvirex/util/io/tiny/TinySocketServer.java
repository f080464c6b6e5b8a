/*
 * TCP server that hands each accepted connection to a pooled handler and runs it on a ten-thread
 * pool. start binds the port and launches run. run's accept loop builds a ClientServiceContext per
 * socket and takes a default handler, or a code-404 error handler when no default class was given.
 * Handlers return themselves to the pool that made them, and the server is registered as listener
 * on each one so their events reach its own listeners. Error handlers come from a per-code pool
 * added with addErrorHandler, or else from the general pool of errorHandlerClass, which start
 * primes; setErrorHandler therefore belongs before start.
 */
package ca.pelvirex.util.io.tiny;

import ca.pelvirex.java.collection.pool.Pool;
import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.NotifierImpl;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.util.ThreadPool;
import ca.pelvirex.util.io.tiny.telnet.TelnetClient;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TinySocketServer extends NotifierImpl implements Runnable, Listener {


    /**
     * Inner class so getHandlerClass reads the server's current errorHandlerClass each time an
     * instance is built; handlers already created keep the earlier class.
     */
    public class ErrorHandlerPool extends HandlerPool {
        public ErrorHandlerPool(TinySocketServer svr) {
            super(svr);
        }

        public Class getHandlerClass() {
            return errorHandlerClass;
        }
    }

    /**
     * Registered by run, so at JVM shutdown the server socket is closed and the accept loop is
     * waited for.
     */
    public class ServerShutdownHook extends Thread {
        public void run() {
            die();
        }
    }

    private ServerSocket sock;

    private boolean running;

    /**
     * Builds handlers by reflection, using either the no-argument constructor or the stored
     * parameter types and values.
     */
    public static class HandlerPool extends PoolImpl {

        private Class handlerClass;

        private Class[] classes;

        private Object[] values;

        private TinySocketServer svr;

        public HandlerPool(TinySocketServer svr) {
            this.svr = svr;
        }

        /**
         * handlerClass is assigned before priming so the instances built then have a class to
         * construct.
         */
        public HandlerPool(TinySocketServer svr, Class handlerClass, int primeCount) {
            this.svr = svr;
            this.handlerClass = handlerClass;
            prime(primeCount);
        }

        public HandlerPool(TinySocketServer svr, int primeCount) {
            super(primeCount);
            this.svr = svr;
        }

        public HandlerPool(TinySocketServer svr, Class handlerClass, Class[] initClasses, Object[] initValues) {
            this.svr = svr;
            this.handlerClass = handlerClass;
            this.classes = initClasses;
            this.values = initValues;
        }

        /**
         * Only the constructors that take a class set handlerClass; the others rely on a subclass
         * override such as ErrorHandlerPool.
         */
        public Class getHandlerClass() {
            if (handlerClass == null) {
                throw new RuntimeException("Handler class must be set at runtime.");
            }
            return handlerClass;
        }

        /**
         * Each new handler records this pool so it can return itself after running, and gets the
         * server as listener.
         */
        @Override
        protected TinyClientHandlerImpl newInstance() throws InstantiationException {
            TinyClientHandlerImpl handler = createHandler();
            handler.setSource(this);
            handler.addListener(svr);
            return handler;
        }

        protected TinyClientHandlerImpl createHandler() throws InstantiationException {
            if (classes != null) {
                return (TinyClientHandlerImpl)ReflectionCache.getCache(getHandlerClass()).construct(classes,values);
            }
            return (TinyClientHandlerImpl)ReflectionCache.getCache(getHandlerClass()).construct();
        }
    }

    private static final Logger log = Logger.getLogger(TinySocketServer.class);
    private ThreadPool threads;

    protected Pool defaultHandlers;

    private Thread thread;

    private int port;

    protected Pool errorHandlers;

    protected Class errorHandlerClass;

    protected Map<Integer, HandlerPool> errorHandlersByCode = new HashMap<Integer, HandlerPool>();

    public TinySocketServer(int port, Class defaultHandlerClass) throws IOException {
        threads = new ThreadPool(10);
        errorHandlerClass = ErrorHandlerImpl.class;
        errorHandlers = new ErrorHandlerPool(this);
        if (defaultHandlerClass != null) {
            defaultHandlers = new HandlerPool(this, defaultHandlerClass, 5);
        }
        this.port = port;
    }

    public TinySocketServer(int port, Class defaultHandlerClass, Class[] params, Object[] values) throws IOException {
        threads = new ThreadPool(10);
        errorHandlerClass = ErrorHandlerImpl.class;
        errorHandlers = new ErrorHandlerPool(this);
        if (defaultHandlerClass != null) {
            defaultHandlers = new HandlerPool(this, defaultHandlerClass, params, values);
        }
        this.port = port;
    }

    public TinySocketServer(int port) throws IOException {
        this(port, null);
    }


    /**
     * Binds the port with a 2 s accept timeout, so the loop in run rechecks running at least that
     * often. It then starts the accept thread and sleeps 500 ms, giving run time to set running,
     * which join checks.
     */
    public void start() throws IOException {
        errorHandlers.prime(5);
        try {
            // Only a bind failure is handled below; other I/O errors from binding propagate to the
            // caller.
            sock = new ServerSocket(port);
            sock.setSoTimeout(2000);
            thread = new Thread(this);
            thread.start();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Wait for fully up.
            }
        } catch (BindException e) {
            log.error("Port is already in use: " + port + ".  Please stop other instances.");
            // Use the telnet prompt of the running instance to focus it and quit.
            TelnetClient client = new TelnetClient("localhost", port);
            client.println("focus");
            client.println("quit");
            client.disconnect();
            System.exit(-1);
        }

    }

    public void setErrorHandler(Class handlerClass) {
        errorHandlerClass = handlerClass;
    }


    /**
     * Shutdown the server.
     */
    public void die() {
        // Clearing running and closing the socket together end the accept loop: a blocked accept
        // fails at once, that failure is logged, and the loop then sees running false.
        running = false;
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            log.warn("Error closing server socket: " + e.getMessage());
        }
        // The port is free again once the accept loop has ended.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // No worries
            }
        }
    }

    /**
     * Waits only if the server was started and is still running; otherwise it logs a warning and
     * returns at once.
     */
    public void join() {
        if (thread != null && running) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // No worries
            }
        } else {
            log.warn("Can't wait for that which is not started.");
        }
    }

    public void run() {
        Runtime.getRuntime().addShutdownHook(new ServerShutdownHook());
        running = true;
        log.info("Started.  Waiting for connections on port:" + port);
        while(running) {
            try {
                // Times out every 2 s with SocketTimeoutException, which is ignored so running is
                // rechecked. Any other failure is logged, and the loop goes on to the next
                // connection.
                Socket clientSock = sock.accept();
                TinyClientHandler handler = takeHandler(clientSock);
                if (log.isDebugEnabled()) {
                    log.debug("Accepted connect from: " + sock.getInetAddress().getHostName() +
                            " handling with " + handler.getName());
                }
                threads.startThread(handler);
            } catch (SocketTimeoutException e) {
                // Continue
            } catch (Throwable e) {
                log.error("Error during delivery", e);
            }
        }
        log.info("Shutdown.");
    }

    /**
     * Returns a handler to the default pool; the overload below returns one to the general error
     * pool, and neither reaches the per-code pools.
     */
    protected void returnHandler(TinyClientHandlerImpl handler) {
        defaultHandlers.returnInstance(handler);
    }

    protected TinyClientHandler takeHandler(Socket clientSock) throws Exception {
        TinyClientHandlerImpl.ClientServiceContext ctx = createContext(clientSock);
        TinyClientHandler handler;
        if (defaultHandlers != null) {
            handler = takeDefaultHandler();
            handler.setContext(ctx);
        } else {
            // Respond with a 404 error.
            handler = takeErrorHandler(404, ctx);
            ((ErrorHandler)handler).setError("No handler registered for request");
        }
        return handler;
    }

    protected TinyClientHandler takeDefaultHandler() {
        return (TinyClientHandler)defaultHandlers.takeInstanceQuiet();
    }

    public void returnHandler(ErrorHandler handler) {
        errorHandlers.returnInstance(handler);
    }

    protected TinyClientHandlerImpl.ClientServiceContext createContext(Socket clientSock) throws Exception {
        return new TinyClientHandlerImpl.ClientServiceContext(this, clientSock);
    }

    /**
     * Host name of the address the server socket is bound to; sock is only set once start has run.
     */
    public String getHost() {
        return sock.getInetAddress().getHostName();
    }

    public void addErrorHandler(int code, Class handler) {
        addErrorHandler(code, handler, null, null);
    }

    public void addErrorHandler(int code, Class handler, Class[] classes, Object[] params) {
        // A later call for the same code replaces the earlier pool. The class must extend
        // TinyClientHandlerImpl and implement ErrorHandler, as the casts in createHandler and
        // takeErrorHandler require.
        errorHandlersByCode.put(code, new HandlerPool(this, handler, classes, params));
    }

    /**
     * A pool registered for the code takes priority over the general one. For example, after
     * addErrorHandler(500, C), errors from onError are answered by instances of C, while 404 still
     * uses errorHandlerClass. The context and code are set here, so the caller supplies only the
     * message.
     */
    public ErrorHandler takeErrorHandler(int code, TinyClientHandlerImpl.ClientServiceContext ctx) {
        HandlerPool pool = errorHandlersByCode.get(code);
        ErrorHandler handler;
        if (pool != null) {
            handler = (ErrorHandler)pool.takeInstanceQuiet();
        } else {
            handler = (ErrorHandler)errorHandlers.takeInstanceQuiet();
        }
        handler.setContext(ctx);
        handler.setCode(code);
        return handler;
    }

    /**
     * Relays an event from a handler to this server's listeners, keeping the handler as the
     * notifier; it always returns true.
     */
    public boolean onEvent(Object notifier, Event event) {
        notify(notifier, event);
        return true;
    }

}
