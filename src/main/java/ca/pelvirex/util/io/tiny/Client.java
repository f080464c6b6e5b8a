package ca.pelvirex.util.io.tiny;

import ca.pelvirex.java.notify.event.Event;

public interface Client {

    /**
     * @return Host this client connects to.
     */
    public String getHost();

    /**
     * @return Port used for this client.
     */
    public int getPort();

    /**
     * @return true if this client is actively connected to a remote.
     */
    public boolean isConnected();

    /**
     * Connect to remote.
     * @return true if connect was successful.
     */
    public abstract boolean connect();

    /**
     * Drop any existing connection and reset state.
     * @return true if successful.
     */
    public abstract boolean disconnect();

    /**
     * Sent to the listener when TinyClient connects (connected true) or disconnects (connected
     * false).
     */
    public static class ConnectEvent extends Event {

        public boolean connected = false;

        public ConnectEvent(String host, int port, boolean connected) {
            this.host = host;
            this.port = port;
            this.connected = connected;
        }

        public String host;
        public int port;

        @Override
        public String toString() {
            return "ConnectEvent to:" + host +
                    ":" + port +
                    " connected:" + connected;
        }
    }
}
