/*
 * A command-line application that prints every service registered in a Jini lookup service.
 * specifyArguments declares a -u/--lookup-url option. run reads that option, fetches all matches
 * with Jini.lookupAll, and prints the service class, service ID, each attribute entry and the
 * service value of every returned item.
 */
package ca.pelvirex.util.net.jini;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;

public class JiniRegistrarDumper extends Application {

  private final static String[] PARAM_LOOKUP_URL = {"-u", "--lookup-url"};

  private static final String HELP_HEADER =
      "Displays the contents of a jini registrar.";

  static {
    mainClass = JiniRegistrarDumper.class;
  }

  private Argument urlParam = null;

  public JiniRegistrarDumper() {
    super(HELP_HEADER);
  }

  protected void specifyArguments(ArgumentSpecification spec) {
    urlParam =
        spec.specArg(PARAM_LOOKUP_URL, "URL for the lookup");

    urlParam.setInstanceValue("jini://localhost");
  }

  protected void run(ArgumentContext ctx) throws Throwable {

    String lookupURL = urlParam.getValueAsString(ctx);
    System.out.println("Dumping: " + lookupURL);

    ServiceMatches matches = Jini.lookupAll(lookupURL);
    // The printed count is the registrar's totalMatches, while the loop walks only the items array
    // that was actually returned.
    System.out.println("Found " + matches.totalMatches);
    for (int i = 0; i < matches.items.length; i++) {
      ServiceItem currItem = matches.items[i];
      String currStr = "\nClass: " + currItem.service.getClass().getName() +
          "\n" +
          "ServiceID: " + currItem.serviceID +
          "\n" +
          "Attributes:\n";

      // Each attribute prints as two spaces, its class name, a colon and its toString. For
      // example, a Name entry gives one line that begins with its class name followed by ": " and
      // the entry's text.
      for (int attrNum = 0; attrNum < currItem.attributeSets.length; attrNum++) {
        Entry currAttr = currItem.attributeSets[attrNum];
        currStr += "  " + currAttr.getClass().getName() + ": " + currAttr + "\n";
      }
      currStr += "Value: " + currItem.service;

      System.out.println(currStr);
    }
  }
}
