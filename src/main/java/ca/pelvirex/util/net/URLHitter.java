/*
 * Command-line tool that fetches the URL given as its first argument and prints each line of the
 * response body prefixed with "Read: ".
 */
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
    public static void main(String[] args)
    {
        if (args.length>0){
            BufferedReader in = null;
            try{
                System.out.print("Connecting...");

                // openConnection picks the handler from the URL's protocol; a malformed string
                // fails here, after only "Connecting..." has been printed.
                URLConnection conn =
                        new URL(args[0]).openConnection();
                conn.connect();

                System.out.println("Connected.");

                in = new BufferedReader(
                                new InputStreamReader(
                                conn.getInputStream()));
                String currLine;
                while ((currLine = in.readLine()) != null) {
                    System.out.println("Read: " + currLine);
                }
            }
            catch (MalformedURLException mue) {
                System.err.println("\nMalformed URL: " + args[0]);
            }
            catch (IOException ioe){
                // Any connect or read failure ends here, including HTTP error statuses that
                // getInputStream reports as IOException, with only the URL in the message.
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
