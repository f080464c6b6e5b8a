/*
 * Polls an HTTP server forever and runs a shell command each time a GET of the root path fails to
 * get a 200 answer. Arguments are a host with an optional port, a retry delay in seconds and one
 * or more command words. Checks run one after another, with a sleep between rounds, and a failed
 * command start ends the program.
 */
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

public class HttpRestarter {
	public static void main(String[] args) {
		// Three arguments are required, so the command always has at least one word.
		if (args.length < 3) {
			System.err.println(HttpRestarter.class.getName() + " <host[:port=80]> <retryS> [command...]\n"
						   + "Executes command on inability to connect to port.");
			System.exit(-1);
		}
		String host = args[0];
		int port = 80;
		if (host.contains(":")) {
			// "example.org:8080" gives port 8080 and host "example.org". A non-numeric port throws
			// and ends the program.
			port = Integer.parseInt(host.substring(host.indexOf(":") + 1));
			host = host.substring(0, host.indexOf(":"));
		}
		
		int retry = Integer.parseInt(args[1]);
		String cmd = "";
		// The command words are joined with single spaces, and exec splits them again on
		// whitespace.
		for (int i = 2 ; i < args.length ; i++) {
			cmd += args[i];
			if ((i + 1) < args.length) {
				cmd += " ";
			}
		}
		
		System.out.println("Monitoring: " + host + ":" + port);
		while (true) {
			try {
				boolean doRun = false;				
				try {
					HttpURLConnection conn = (HttpURLConnection)new URL("http://" + host + ":" + port + "/").openConnection();
					// Gives up after 5000 ms to connect or to answer, which also fires the command.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.connect();
					// Any status other than 200, such as a 500 or a redirect, counts as a failure.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						conn.disconnect();
					}
					else {
						conn.disconnect();
						doRun = true;
					}			
				}
				catch (UnknownHostException e) {
					System.err.println("Unknown host: " + host);
					doRun = true;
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
						System.exit(-3);   						
					}
				}
				// The long literal keeps the milliseconds from overflowing int for large delays.
				Thread.sleep(retry * 1000L);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
