/*
 * Holds per-client session attributes as a sorted map and reports expiry once a fixed time has
 * passed since creation.
 */
package ca.pelvirex.util.net.http;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;

import java.net.InetAddress;
import java.util.TreeMap;

public class HttpLikeSession extends TreeMap {
  private static final IntegerConfigurationEntry CFG_TIMEOUT =
    new IntegerConfigurationEntry("timeout", 30 * 60, "Default session timeout, in seconds.");

  // From CFG_TIMEOUT, default time out, in seconds.
  private static long timeout = CFG_TIMEOUT.getIntValue().intValue();

  private InetAddress addr = null;
  private long createTime = 0;

  public HttpLikeSession(InetAddress address) {
    this.addr = address;
    this.createTime = System.currentTimeMillis();
  }

  public boolean expired() {
    // timeout is in seconds and read once at class load; with the default of 1800 a session
    // expires 30 minutes after it was built.
    return (createTime + (timeout * 1000)) < System.currentTimeMillis();
  }
}
