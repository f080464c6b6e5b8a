/*
 * Queries an ILS directory over LDAP through JNDI and logs each person entry it finds. Host and
 * port come from configuration entries that default to localhost and 389, and the no-argument
 * test() passes them on to test(host, port). That method builds a JNDI environment from the Sun
 * LDAP context factory and a provider URL, runs one subtree search, and logs each result, or a
 * single line when nothing matches, before closing the context.
 */
package ca.pelvirex.util.net.ils;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.apache.log4j.Logger;

/**
 * This class provides access to an ILS directory over LDAP.
 */
public class ILS {

  private final static StringConfigurationEntry CFG_HOST =
      new StringConfigurationEntry(
      "host",
      "localhost",
      "ILS Host");

  private final static IntegerConfigurationEntry CFG_PORT =
      new IntegerConfigurationEntry(
      "port",
      389,
      "ILS port");

  /**
   * Read once when the class is initialized; test() uses these copies.
   */
  private static int defaultPort = CFG_PORT.getIntValue();
  private static String defaultHost = CFG_HOST.getStringValue();
  private static Logger log = Logger.getLogger(ILS.class.getName());

  private ILS() { }

  public static void test() {
    test(
        defaultHost,
        defaultPort);
  }

  public static void test(String host, int port) {

    Hashtable env = new Hashtable(11);
    env.put(
    Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
    // Set provider URL
    env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port + "/");

    try {
      DirContext ctx = new InitialDirContext(env);

      // Match RTPerson entries that have a cn attribute, in the whole tree below the server's
      // default search base.
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      NamingEnumeration answer = ctx.search("", "(&(objectClass=RTPerson)(cn=*))", controls);
      // The outer check exists only so that an empty result still writes one log line.
      if (answer.hasMore()) {
        while (answer.hasMore()) {
          log.info("got: " + answer.next());
        }
      }
      else {
        log.info("Fetched no persons.");
      }

      ctx.close();
    }
    catch (Exception e) {
      // Any failure, whether connecting, searching or iterating, is printed here instead of being
      // passed to the caller.
      e.printStackTrace();
    }
  }
}
