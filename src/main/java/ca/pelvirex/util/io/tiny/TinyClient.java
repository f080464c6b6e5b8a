/*
 * Line-oriented TCP client that sends queued text commands from a background thread and lets
 * callers block until the reply lines arrive. println connects on demand and queues a Command.
 * When a result is wanted, it then polls that Command until the worker thread in run has filled in
 * its response or error. The worker writes each command. For an awaited one it polls the reader
 * until input is ready or readTimeout passes, reads every ready line, and between batches idles on
 * the queue monitor. On a timeout or I/O failure it disconnects and passes the exception to the
 * pending commands, so blocked callers throw it. Listeners receive a ConnectEvent on connect and
 * on disconnect.
 */
package ca.pelvirex.util.io.tiny;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TinyClient implements Client, Runnable {

    /**
     * One queued request line and its outcome, shared by the caller in println and the worker
     * thread in run: the worker fills in response or error, and the caller reads them.
     */
    public static class Command {

        public String msg;

        public boolean resultExpected = false;

        public List<String> response;

        public IOException error;

        public Command(String name, boolean resultExpected) {
            this.msg = name;
            this.resultExpected = resultExpected;
        }

        /**
         * The list is created with the first line, so response stays null until at least one line
         * has been read.
         */
        public void addResponse(String line) {
            if (this.response == null) {
                this.response = new ArrayList<String>();
            }
            this.response.add(line);
        }

        public void setResponse(List<String> lines) {
            this.response = lines;

        }

        public boolean success() {
            return (error == null);
        }

        /**
         * True once the worker has recorded either an error or at least one reply line. The wait
         * loop in println ends on this check, not on a notify.
         */
        public boolean hasResponse() {
            return error != null || response != null;
        }
    }

    private static Logger log = Logger.getLogger(TinyClient.class);

    private Socket sock;

    protected BufferedReader in;

    private PrintWriter out;

    protected int port;

    protected String host;

    /**
     * Scratch buffer for discard; each read overwrites up to 512 chars of it.
     */
    char[] discardBuff = new char[512];

    private Listener listener;

    /**
     * A Vector, so caller threads adding and the worker thread removing do not corrupt the list.
     * Its monitor is also what doIdle waits on and addCommand notifies.
     */
    protected List<Command> commandQueue = new Vector<Command>();

    /**
     * Milliseconds, where 0 means wait for replies indefinitely. connect copies it into the
     * socket's SO_TIMEOUT, while run reads the field on every poll, so a change fully applies only
     * from the next connect.
     */
    private int readTimeout = 0;

    public TinyClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public TinyClient(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public boolean isConnected() {
        if (sock != null && !sock.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the socket and streams and runs the onConnect hook before the worker thread starts, so
     * a subclass can talk to the server without competing with queued commands. It then starts the
     * worker and fires the connected event. It returns whatever onConnect returned. A refused
     * connection is logged at info and any other I/O failure at warn, and both return false.
     */
    public boolean connect() {
        try {
            sock = new Socket(host, port);

            // Set reader blocking timeout
            if (readTimeout > 0) {
                sock.setSoTimeout(readTimeout);
            }

            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
            log.debug("Connected to " + host + ":" + port);
            boolean connected = onConnect();
            new Thread(this).start(); // start client interaction.
            notify(new ConnectEvent(host, port, true));
            return connected;
        } catch (ConnectException e) {
            /* Can't Connect, but not an error. */
            log.info("Could not connect.  Is a server current running at " + host + ":" + port + "?");
        } catch (IOException e) {
            log.warn("Error occured during connect", e);
        }
        return false;
    }

    /**
     * Reads and logs whatever input is already buffered, such as reply lines no command picked up,
     * without blocking; it stops as soon as ready reports nothing more.
     */
    protected void discard() {

        try {
            while (in != null && in.ready()) {
                in.read(discardBuff);
                if (log.isDebugEnabled()) {
                    log.debug("Read: " + Arrays.toString(discardBuff));
                }
            }
        } catch (IOException e) {
            log.warn("Error discarding", e);
        }
    }

    protected boolean onConnect() throws IOException {
        // Client does nothing after connect.
        return true;
    }

    protected void notify(Event event) {
        if (listener != null) {
            listener.onEvent(this, event);
        }
    }

    protected void println(String msg) throws IOException {
        println(msg, false);
    }

    /**
     * Connects first if there is no connected socket, then queues the command. Without
     * waitForResult it returns at once, normally with null because the worker has not answered
     * yet. With it, the loop wakes at least every 500 ms to recheck hasResponse, so a reply is
     * seen even though the worker notifies only on errors. An interrupt disconnects, and the loop
     * keeps waiting for hasResponse. An error recorded by the worker disconnects and is thrown.
     */
    public List<String> println(String msg, boolean waitForResult) throws IOException {

        boolean connected = sock != null && sock.isConnected();
        if (!connected) {
            connected = connect();
        }
        if (connected) {
            Command cmd = addCommand(msg, waitForResult);
            if (waitForResult && !cmd.hasResponse()) {
                while (!cmd.hasResponse()) {
                    synchronized (cmd) {
                        try {
                            cmd.wait(500);
                        } catch (InterruptedException e) {
                            log.warn("Timeout wating for result from: " + cmd.msg);
                            disconnect();
                        }
                    }
                }
            }
            if (cmd.error != null) {
                disconnect();
                throw cmd.error;
            }
            return cmd.response;
        }
        throw new IOException("Not Connected.");
    }

    /**
     * The notifyAll has to be inside synchronized (commandQueue), because notifying requires
     * holding the monitor. It wakes a worker idling in doIdle, so the command is sent without
     * waiting out the 500 ms.
     */
    protected Command addCommand(String msg, boolean waitForResult) {
        Command cmd = new Command(msg, waitForResult);
        commandQueue.add(cmd);
        synchronized (commandQueue) {
            commandQueue.notifyAll();
        }
        return cmd;
    }

    /**
     * If a close throws, it returns false with the fields still set and fires no event. Otherwise
     * the fields are cleared, which makes isConnected false for the worker and makes println
     * reconnect.
     */
    public boolean disconnect() {
        try {
            if (sock != null) {
                sock.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            log.warn("Error during quit: " + e.getMessage());
            return false;
        }
        sock = null;
        in = null;
        out = null;
        notify(new ConnectEvent(host, port, false));
        return true;
    }

    public String toString() {
        return "to:" + host + ":" + port + " connected:" + isConnected();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Worker loop started by connect; it runs until the socket is closed or cleared.
     */
    public void run() {
        Command curr = null;
        try {
            log.debug("running");
            while (isConnected()) {
                // Loop over commands in queue until empty.
                while (!commandQueue.isEmpty()) {
                    // Commands that expect no result are written back to back. After an awaited
                    // command the inner loop breaks, so the next batch follows an idle pass.
                    curr = commandQueue.remove(0);
                    log.debug("handling command: " + curr.msg);
                    out.println(curr.msg);
                    out.flush();
                    log.debug("Wrote: " + curr.msg);
                    if (curr.resultExpected) {
                        // Wait for response;
                        long waited = 0;
                        if (!in.ready()) {
                            log.debug("waiting for response.");
                            // Polls every 500 ms. For example, with readTimeout 1200, waited goes
                            // 500, 1000, 1500, and 1500 exceeds 1200, so it disconnects after
                            // about 1.5 s. With readTimeout 0 it polls until data arrives.
                            while (!in.ready()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    // that's ok, just re-loop.
                                }
                                waited += 500;
                                if (readTimeout > 0 && waited > readTimeout) {
                                    log.warn("Timeout reading waiting for input after: " + readTimeout + "ms.  " +
                                            "Disconnecting.");
                                    disconnect();
                                    break;
                                }
                            }
                        }
                        // On a timeout disconnect, the command and those queued after it get a
                        // timeout error, so a caller blocked in println throws it.
                        if (!isConnected()) {
                            // We got disconnected, wake any waits.
                            curr.error = new SocketTimeoutException("No response after " + readTimeout + "ms");
                            synchronized (curr) {
                                curr.notifyAll();
                            }
                            if (!commandQueue.isEmpty()) {
                                abortCommands(curr.error);
                            }
                            break;
                        }
                        try {
                            // Reads only lines already available. Lines that arrive after ready
                            // turns false stay buffered and are not added to this command.
                            while (in.ready()) {
                                String line = in.readLine();
                                log.debug("Read: " + line);
                                curr.addResponse(line);
                            }
                        } catch (SocketTimeoutException e) {
                            // This can happen if readTimeout > 0.
                            log.warn("Timeout reading from socket.  Disconnecting.");
                            disconnect();
                            if (curr.response == null) {
                                curr.error = e;
                            }
                            if (!commandQueue.isEmpty()) {
                                abortCommands(e);
                            }
                        }
                        // A response was read; go idle before handling further commands.
                        break;
                    }
                }
                // beforeIdle and doIdle are hooks. By default the worker waits up to 500 ms on the
                // queue, or until addCommand notifies it.
                if (beforeIdle()) {
                    doIdle();
                }
            }
            log.debug("disconnected.");
        } catch (IOException e) {
            log.error("Error communicating with server. Disconnecting.", e);
            disconnect();
            // The command being answered and the pending ones are given the IOException so their
            // callers throw it rather than keep waiting.
            if (curr != null && curr.resultExpected && !curr.hasResponse()) {
                // Put back at the front so abortCommands gives it the error and wakes its caller.
                commandQueue.add(0, curr);
            }
            if (!commandQueue.isEmpty()) {
                abortCommands(e);
            }
        }
    }

    /**
     * Subclass hook run before each idle pass; returning false skips the wait, so the loop
     * rechecks the queue at once.
     */
    protected boolean beforeIdle() {
        return true;
    }

    protected void doIdle() {
        synchronized (commandQueue) {
            try {
                commandQueue.wait(500);
            } catch (InterruptedException e) {
                // no worries
            }
        }
    }

    /**
     * Empties the queue, giving every command the error and waking the callers of those that
     * expect a result.
     */
    private void abortCommands(IOException e) {
        log.error("aborting: " + commandQueue.size() + " commands.");
        while (!commandQueue.isEmpty()) {
            Command curr = commandQueue.remove(0);
            curr.error = e;
            if (curr.resultExpected) {
                synchronized (curr) {
                    curr.notifyAll();
                }
            }
        }
    }

}
