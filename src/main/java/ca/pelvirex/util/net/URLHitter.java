package ca.pelvirex.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A class that hits a URL and gives you the results.
 */
public class URLHitter
{
    /**
     * Prints every line of the URL given as the first argument; args beyond the first are ignored.
     */
    public static void main(String[] args)
    {
        if (args.length>0){
            BufferedReader in = null;
            try{
                System.out.print("Connecting...");

                URLConnection conn =
                        new URL(args[0]).openConnection();
                conn.connect();

                System.out.println("Connected.");

                in = new BufferedReader(
                                new InputStreamReader(
                                conn.getInputStream()));
                String currLine;
                // The loop prints once more after the end of the stream, so the last output is
                // "Read: null".
                do {
                    currLine = in.readLine();
                    System.out.println("Read: " + currLine);
                }
                while (currLine != null);
            }
            catch (MalformedURLException mue) {
                System.err.println("\nMalformed URL: " + args[0]);
            }
            catch (IOException ioe){
                System.err.println(
                        "\nIOException establishing connection to: "
                        + args[0]);
            }
        }
        else {
            System.err.println("Expected URL");
        }
    }
}
