/*
 * Tests two socket server and client pairs on fixed local ports: the line-based SocketServer with
 * TelnetLikeSocketClient, and the event-driven server and client of the socket package.
 * EchoHandler answers each line with "echo" plus the line, answers "fail" with an ERROR line, and
 * ends the session on "bye" or end of stream. The tests check the greeting lines, command results,
 * errors parsed into CommandException, and what each side reports once the other closes. After a
 * server dies, a test binds a ServerSocket to its port to show the port was released.
 */
package ca.pelvirex.util.net.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.net.CommandResult;
import ca.pelvirex.util.net.SocketHandler;
import ca.pelvirex.util.net.SocketServer;
import ca.pelvirex.util.net.socket.SocketServerClient;
import ca.pelvirex.util.net.socket.SocketServerClientHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The two socket server and client pairs echo a line and notice a closed server. */
public class SocketServersTest {

	public static class EchoHandler extends TelnetLikeSocketHandler {
		/**
		 * Returning true ends the session, and null means the client closed; the ERROR line is in
		 * the form CommandResult parses into a CommandException with the message "bad command".
		 */
		protected boolean onReadLine(String line) {
			if (line == null || line.equals("bye")) {
				return true;
			}
			writeLine(line.equals("fail") ? "ERROR: ca.pelvirex.util.net.CommandException bad command" : "echo " + line);
			return false;
		}
	}

	@Test
	public void telnetLikeClientTalksToSocketServer() throws Exception {
		SocketServer server = new SocketServer(26010) {
			protected SocketHandler createHandler() {
				return new EchoHandler();
			}
		};
		server.start();
		// Gives the server thread time to start listening before the client connects.
		Thread.sleep(300);
		TelnetLikeSocketClient client = new TelnetLikeSocketClient(new URL("http://127.0.0.1:26010/"));
		try {
			assertTrue(client.connected());
			// The handler greets each connection with three lines: hello, an empty line, test.
			assertEquals("hello", client.readLine());
			assertEquals("", client.readLine());
			assertEquals("test", client.readLine());
			assertEquals("echo hi", client.writeCommand("hi", null).getMessage());
			assertEquals("echo again", client.writeCommandAssert("again", null));
			try {
				client.writeCommandAssert("fail", null);
				throw new AssertionError("no CommandException");
			} catch (ca.pelvirex.util.net.CommandException e) {
				assertEquals("bad command", e.getMessage());
			}
			// the handler closes the connection after its last prompt; the client reads its end
			assertEquals("", client.writeCommand("bye", null).getMessage());
			// After the server has closed, writeCommand returns null and writeCommandAssert
			// throws.
			assertNull(client.writeCommand("more", null));
			try {
				client.writeCommandAssert("more", null);
				throw new AssertionError("no CommandException");
			} catch (ca.pelvirex.util.net.CommandException e) {
				assertEquals("Connection closed by the server", e.getMessage());
			}
		} finally {
			client.disconnect();
			server.die();
		}
		new ServerSocket(26010).close(); // free again once the server has died
	}

	@Test
	public void disconnectEndsAHandlerWaitingForALine() throws Exception {
		EchoHandler handler = new EchoHandler();
		SocketServer server = new SocketServer(26012) {
			protected SocketHandler createHandler() {
				return handler;
			}
		};
		server.start();
		Thread.sleep(300);
		try (Socket s = new Socket("127.0.0.1", 26012)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("hello", in.readLine());
			// The empty second greeting line.
			in.readLine();
			assertEquals("test", in.readLine());
			Thread.sleep(200);
			// disconnect runs on its own thread so the test can check that it returns within 2 s
			// while the handler is waiting for a line.
			Thread disconnect = new Thread(handler::disconnect);
			disconnect.start();
			disconnect.join(2000);
			assertFalse(disconnect.isAlive());
			assertEquals("> ", in.readLine());
		} finally {
			server.die();
		}
	}

	@Test
	public void errorLineWithoutAMessage() {
		// An ERROR line with no message gives an error whose message is empty, not null.
		assertEquals("", CommandResult.fromString("ERROR: ca.pelvirex.util.net.CommandException").getError().getMessage());
	}

	@Test
	public void socketServerClientEchoesAndNoticesTheServerClosing() throws Exception {
		// Copy-on-write because listeners add events from connection threads while waitFor
		// iterates on the test thread.
		List<Event> serverEvents = new CopyOnWriteArrayList<Event>();
		List<Event> clientEvents = new CopyOnWriteArrayList<Event>();
		Listener echo = (notifier, event) -> {
			if (event instanceof SocketServerClientHandler.ReadEvent) {
				((SocketServerClientHandler) notifier).println("echo " + ((SocketServerClientHandler.ReadEvent) event).read);
			}
			return true;
		};
		ca.pelvirex.util.net.socket.SocketServer server = new ca.pelvirex.util.net.socket.SocketServer(26011,
				(notifier, event) -> {
					serverEvents.add(event);
					// Each accepted connection's handler gets the echo listener, so every
					// connection is answered separately.
					if (event instanceof ca.pelvirex.util.net.socket.SocketServer.AcceptEvent) {
						((ca.pelvirex.util.net.socket.SocketServer.AcceptEvent) event).handler.addListener(echo);
					}
					return true;
				});
		SocketServerClient client = new SocketServerClient((notifier, event) -> clientEvents.add(event), "127.0.0.1", 26011);
		try {
			waitFor(clientEvents, SocketServerClient.ConnectEvent.class);
			assertTrue(client.isConnected());
			client.send("hi");
			Event read = waitFor(clientEvents, SocketServerClient.ReadEvent.class);
			assertEquals("echo hi", ((SocketServerClient.ReadEvent) read).read);

			// After the server stops and its thread is joined, the client must report a
			// DisconnectEvent, and the server's last event must be a ShutdownEvent.
			server.stop();
			server.join();
			new ServerSocket(26011).close(); // free again once the server has stopped
			waitFor(clientEvents, SocketServerClient.DisconnectEvent.class);
			assertTrue(serverEvents.get(serverEvents.size() - 1) instanceof ca.pelvirex.util.net.socket.SocketServer.ShutdownEvent);
		} finally {
			client.die();
		}
	}

	/**
	 * Checks every 50 ms for up to 5 s and returns the first event of the given type; otherwise it
	 * fails, listing the events that did arrive.
	 */
	private static Event waitFor(List<Event> events, Class<?> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Event e : events) {
				if (type.isInstance(e)) {
					return e;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + events);
	}
}
