/*
 * Polls a TCP port forever and runs a command whenever a connection can't be opened within 5000
 * ms. Arguments, command joining and the sleep between rounds match the HTTP poller. This version
 * only checks that the port accepts a connection and sends no request.
 */
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class SocketRestarter {
	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println(SocketRestarter.class.getName() + " <host[:port=80]> <retryS> [command...]\n"
						   + "Executes command on inability to connect to port.");
			System.exit(-1);
		}
		String host = args[0];
		int port = 80;
		if (host.contains(":")) {
			// "db.local:5432" gives port 5432, and a bare host keeps port 80.
			port = Integer.parseInt(host.substring(host.indexOf(":") + 1));
			host = host.substring(0, host.indexOf(":"));
		}
		
		int retry = Integer.parseInt(args[1]);
		String cmd = "";
		for (int i = 2 ; i < args.length ; i++) {
			cmd += args[i];
			if ((i + 1) < args.length) {
				cmd += " ";
			}
		}
		
		System.out.println("Monitoring: " + host + ":" + port);
		while (true) {
			try {
				// A fresh socket is made each round because a closed or failed socket can't
				// connect again.
				Socket sock = new Socket();
				boolean doRun = false;
				try {
					// Connection success alone counts as healthy, and the socket is closed right
					// away.
					sock.connect(new InetSocketAddress(host, port), 5000);
					sock.close();
				}
				catch (UnknownHostException e) {
					System.err.println("Unknown host: " + host);
					// An unresolvable host ends the program with -2 instead of running the
					// command.
					System.exit(-2);
				}
				catch (SocketTimeoutException e) {
					System.err.println("Timeout connecting to: " + host + ":" + port + " at " + new Date());
					doRun = true;
				}
				catch (ConnectException e) {
					System.err.println("Could not connect to: " + host + ":" + port + " at " + new Date());
					doRun = true;
				}
				catch (MalformedURLException e) {
					System.err.println("Malformed: " + host);
					System.exit(-2);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				if (doRun) {
					System.err.println("Running: " + cmd);
					try {
						Runtime.getRuntime().exec(cmd);
					}
					catch (IOException e) {
						System.err.println("Error running cmd:" + cmd);
						// A command that can't be started ends monitoring with -3.
						System.exit(-3);   						
					}
				}
				Thread.sleep(retry * 1000L);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
