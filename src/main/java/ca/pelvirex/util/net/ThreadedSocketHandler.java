/*
 * Serves one accepted socket as a restartable runner: handle stores the socket and server and
 * restarts the body, and runBody runs the subclass's handleSocketImpl, closes the socket and gives
 * itself back through the server's returnHandler. die closes any open socket before stopping the
 * runner.
 */
package ca.pelvirex.util.net;

import ca.pelvirex.java.run.RestartableRunner;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

public abstract class ThreadedSocketHandler
    extends RestartableRunner
    implements SocketHandler
{
    private static Category log =
        Category.getInstance(ThreadedSocketHandler.class.getName());

    protected Socket socket = null;
    protected SocketServer source = null;

    private static int instanceNum = 0;

    public ThreadedSocketHandler() {
        // Names runners SocketHandler0, SocketHandler1 and so on, counting across all instances.
        super("SocketHandler" + instanceNum++);
    }

    protected boolean runInit() { return true; }

    protected boolean runBody() {
        // check if restarted with no socket
        if (socket != null) {
            onConnect();
            handleSocketImpl();
            closeSocket();
            // just in case
            socket = null;
            // Returning last keeps this handler in the server's in-use list while its socket is
            // open, so the server's die can still close it.
            source.returnHandler(this);
        }
        return false;
    }

    protected void onConnect() { }

    private void closeSocket() {
        onSocketClose();
        try {
            socket.close();
        }
        catch (IOException ioe) { }
    }

    /**
     * Closing the socket first makes a blocked read or write in handleSocketImpl fail, letting the
     * body end.
     */
    public void die() {
        if (socket != null) {
            log.debug("Closing socket");
            closeSocket();
        }
        super.die();
    }

    protected abstract void handleSocketImpl();

    protected void onSocketClose() {
        log.debug("Closing socket");
    }

    /**
     * runBody reads both fields, so they are set before the body restarts.
     */
    public final void handle(SocketServer source, Socket socket) {
        this.socket = socket;
        this.source = source;
        log.debug("Restarting body");
        restartBody();
        log.debug("Restarted");
    }

    public Socket getSocket() { return socket; }
}
