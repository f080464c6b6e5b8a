package ca.pelvirex.util.io.tiny;

/**
 * A per-connection worker taken from a pool; the server sets its context before running it on a
 * thread.
 */
public interface TinyClientHandler extends Runnable {

    /**
     * Set the current context of execution used to observe and respond to a client.
     */
    public void setContext(TinyClientHandlerImpl.ClientServiceContext ctx);

    /**
     * @return Name of this client handler.
     */
    public String getName();

    /**
     * Set the pool this handler was created by.
     */
    public void setSource(TinySocketServer.HandlerPool p);

    /**
     * Get the current context used by the request handler.
     */
    public TinyClientHandlerImpl.ClientServiceContext getContext();
}
