/*
 * Callback receiving the monitor that saw a change and the changed URL.
 */
package ca.pelvirex.util.net;

import java.net.URL;

public interface URLMonitorListener
{
  public void onChange(URLMonitor src, URL changed);
}
