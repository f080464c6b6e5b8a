package whois;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for a domain registry's whois server (RFC 3912, for os.linux.Whois through Debian's
 * whois client): on localhost, it answers each query line with the record kept in the data folder
 * as a file named after the domain, or "No match" when there is none.
 * Usage: java whois.WhoisServer PORT DATADIR
 */
public class WhoisServer implements Runnable {
    private final ServerSocket server;
    private final File dataDir;

    public WhoisServer(int port, File dataDir) throws IOException {
	// This binds only the loopback address on the given port, unlike RFC 3912 servers, which
	// listen on TCP port 43.
	this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	this.dataDir = dataDir;
    }

    public void run() {
	while (!server.isClosed()) {
	    try (Socket client = server.accept()) {
		String query = new BufferedReader(new InputStreamReader(client.getInputStream(),
			StandardCharsets.US_ASCII)).readLine();
		File record = new File(dataDir, query == null ? "" : query.trim().toLowerCase());
		String answer = record.isFile() && query.trim().length() > 0
			? new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)
			: "No match for \"" + query + "\".\n";
		OutputStream out = client.getOutputStream();
		out.write(answer.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
	    } catch (IOException e) {
		if (!server.isClosed()) {
		    e.printStackTrace();
		}
	    }
	}
    }

    public void close() throws IOException {
	server.close();
    }

    public static void main(String[] args) throws IOException {
	new WhoisServer(Integer.parseInt(args[0]), new File(args[1])).run();
    }
}
