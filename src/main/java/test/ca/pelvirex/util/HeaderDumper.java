/*
 * Listens on a TCP port, 3080 unless overridden, and serves one connection at a time. For each
 * client it copies every byte received to standard output until the client closes its side, then
 * closes the socket and waits for the next client.
 */
package test.ca.pelvirex.util;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class HeaderDumper extends Application {

	private IntegerArgument	portArg;

	static {
		mainClass = HeaderDumper.class;
	}

	public HeaderDumper() {
		super("headerdumper");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		portArg = (IntegerArgument) spec.specArg(new String[] { "-p", "--port" }, "Port to start on.", Integer.class);
		portArg.setInstanceValue(3080);
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		// The loop never ends on its own; only an exception from accept or a read leaves run.
		ServerSocket ssock = new ServerSocket(portArg.getIntValue(ctx));
		while (true) {
			log.info("Waiting for connect on: " + ssock.getLocalSocketAddress());
			Socket sock = ssock.accept();
			log.info("Accepted connect from: " + sock.getRemoteSocketAddress());
			InputStream in = sock.getInputStream();
			byte[] buf = new byte[512];
			// Chunks of up to 512 bytes are decoded with the platform charset. A multi-byte
			// character split across two chunks may therefore print wrongly. A read of -1 at end
			// of stream ends the loop.
			int read = in.read(buf);
			while (read > 0) {
				System.out.print(new String(buf, 0, read));
				System.out.flush();
				read = in.read(buf);
			}
			sock.close();
		}
	}

}
