/*
 * Listens on a TCP port and hands each accepted connection to a handler taken from a pool, which
 * subclasses fill through createHandler. runInit opens the listening socket, runBody accepts one
 * connection per call, and returnHandler puts a finished handler back. Handlers in use are tracked
 * in usedInstances, guarded by its own lock, so that die can stop each of them before closing the
 * listening socket.
 */
package ca.pelvirex.util.net;

import ca.pelvirex.java.collection.pool.Pool;
import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.run.RestartableRunner;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public abstract class SocketServer extends RestartableRunner
{
    private static Logger log = Logger.getLogger(SocketServer.class);

    private static final IntegerConfigurationEntry CFG_PORT =
            new IntegerConfigurationEntry(
            "port",
            7070,
            "Server port.");

    /**
     * An empty entry leaves bindAddress null, which makes runInit listen on all local addresses;
     * any other value must resolve, or the no-argument constructor throws ConfigurationException.
     */
    private static final StringConfigurationEntry CFG_BIND_ADDRESS =
            new StringConfigurationEntry(
            "bindAddress",
            "",
            "Server bind address.");

    /**
     * Field initializers run in every constructor, so the configured port (default 7070) is read
     * even when a constructor then overwrites it.
     */
    private int port = CFG_PORT.getIntValue();
    private final Pool handlerPool = new SocketHandlerPool();
    private InetAddress bindAddress = null;
    private int backlog = 10;
    /**
     * sock and handler hold only the most recent connection and its handler; each accept
     * overwrites them.
     */
    protected Socket sock = null;
    private SocketHandler handler = null;
    private ServerSocket ss = null;

    /**
     * Handlers currently serving a socket; every access synchronizes on the list itself, so
     * runBody, returnHandler and die see a consistent view.
     */
    protected List<SocketHandler> usedInstances = new ArrayList<>();

    public SocketServer()
    {
        super("SocketServer");

        if (CFG_BIND_ADDRESS.getStringValue().length() != 0) {
            try {
                bindAddress =
                        InetAddress.getByName(CFG_BIND_ADDRESS.getStringValue());
            }
            catch (UnknownHostException e) {
                throw new ConfigurationException(
                        "Malformed bind address: " +
                        CFG_BIND_ADDRESS.getStringValue() +
                        " in entry: " +
                        CFG_BIND_ADDRESS);
            }
        }
    }

    /**
     * Takes the bind address from configuration but overrides the port.
     */
    public SocketServer(int port)
    {
        this();
        this.port = port;
    }

    /**
     * Skips the bind-address entry entirely; a null bindAddress listens on all local addresses.
     */
    public SocketServer(int port, int backlog, InetAddress bindAddress)
    {
        super("SocketServer");
        this.port = port;
        this.backlog = backlog;
        this.bindAddress = bindAddress;
    }

    /**
     * Hook called after the handler is registered in usedInstances and before it receives the
     * socket; does nothing by default.
     */
    protected void onConnect(SocketHandler h){ return; }

    /**
     * Stops every handler still in use before stopping the accept loop itself, and closes the
     * listening socket, which ends a blocked accept; returns once the port is free.
     */
    public void die() {
        // a copy, taken under the lock: handlers remove themselves from usedInstances as their
        // sockets close
        Iterator i;
        synchronized(usedInstances) {
            i = new ArrayList<SocketHandler>(usedInstances).iterator();
        }
        while(i.hasNext())
            ((SocketHandler)i.next()).die();
        super.die();
        // Skipping the join when die runs on the accept thread itself, as it does when runBody
        // fails to create a handler, avoids the thread waiting on itself forever.
        try {
            // ss stays null until runInit succeeds, so a die before start only stops handlers.
            if (ss != null)
                ss.close();
            // The port is free again once the accept loop has ended.
            if (getThread() != null && getThread() != Thread.currentThread())
                getThread().join();
        }
        catch (IOException ioe) {
            log.warn("Error closing server socket: " + ioe.getMessage());
        }
        catch (InterruptedException ie) {
            // No worries
        }
    }

    protected boolean runInit()
    {
        try {
            log.debug("Creating server socket. Port: " +
                      port +
                      " backlog: " +
                      backlog +
                      " bindAddress: " +
                      bindAddress);
            // backlog caps the connections queued by the system but not yet accepted.
            if (bindAddress == null)
                ss = new ServerSocket(port, backlog);
            else
                ss = new ServerSocket(port, backlog, bindAddress);
            log.info("Waiting for connect on port: " + port);
            return true;
        }
        catch (IOException ioe) {
            log.error("IOException creating socket. Stopping.", ioe);
            return false;
        }
    }

    protected boolean runBody() {
        try {
            log.debug("listening for connect");
            // Blocks until a client connects; once die closes ss, accept throws and the failure
            // goes to onIOException.
            sock = ss.accept();
            log.debug("accepted socket");

            // Each client first receives "hello" and then an empty line, since the string already
            // ends in a newline and println adds another.
            PrintWriter out = new PrintWriter(sock.getOutputStream());
            out.println("hello\n");
            out.flush();

            // The pool builds new handlers through SocketHandlerPool, which calls createHandler; a
            // creation failure surfaces as InstantiationException.
            handler = (SocketHandler)handlerPool.takeInstance();
            // Registered before handle so that die can reach a handler whose work is already under
            // way.
            synchronized(usedInstances) {
                usedInstances.add(handler);
            }
            onConnect(handler);
            log.debug("handling");
            handler.handle(this, sock);
            log.debug("After handler");
        }
        catch (IOException ioe) {
            onIOException();
        }
        catch (InstantiationException ie) {
            log.error("Error creating handler", ie);
            die();
        }
        return true;
    }

    /**
     * Called by a handler when it is done with its socket; removes it from the in-use list so die
     * no longer stops it, then gives it back to the pool.
     */
    public void returnHandler(SocketHandler handler) {
        log.debug("Returning handler");
        synchronized(usedInstances) {
            usedInstances.remove(handler);
        }
        handlerPool.returnInstance(handler);
    }

    protected void onIOException() {
        log.warn("IOException reading socket");
    }

    /**
     * Adapts the pool's factory method to the subclass's createHandler.
     */
    class SocketHandlerPool extends PoolImpl
    {
        public Object newInstance() throws InstantiationException {
            return createHandler();
        }
    }

    /**
     * Subclasses supply a new SocketHandler; reached only through SocketHandlerPool.newInstance.
     */
    abstract protected SocketHandler createHandler()
        throws InstantiationException;

}
