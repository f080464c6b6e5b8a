/*
 * Contract for watching URLs and telling registered listeners when one changes.
 */
package ca.pelvirex.util.net;

import java.net.URL;

public interface URLMonitor
{
  public void addListener(URLMonitorListener listener);
  public void monitor(URL toMonitor) throws InapropriateURLException;
}
