package ca.pelvirex.util.net.rmi;

/**
 * Exits with 0 if the RMI registry appears to be running, 1 otherwise.
 *
 */
public class RMITest{
	public static void main(String [] args){
		// Checks the default host and port from configuration.
		System.exit(RMI.isRunning()? 0 : 1);
	}
}
