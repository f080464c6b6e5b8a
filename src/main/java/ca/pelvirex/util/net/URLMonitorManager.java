/*
 * Single shared monitor that routes each URL to the first registered monitor accepting it and
 * relays those monitors' change events to its own listeners.
 */
package ca.pelvirex.util.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class URLMonitorManager
    extends URLMonitorImpl
    implements URLMonitor, URLMonitorListener
{
    private static Logger log = Logger.getLogger(URLMonitorManager.class);

    private static URLMonitorManager instance = null;

    private Collection<URLMonitor> monitors =
        new ArrayList<URLMonitor>();


    private URLMonitorManager() {
        super();
        // Passing itself as the listener makes that monitor's changes flow through onChange to
        // notifyChange.
        addMonitor(new FAMURLMonitor(this));
    }

    protected void addMonitor(FAMURLMonitor m) {
        monitors.add(m);
    }

    /**
     * Monitors are tried in the order added; an InapropriateURLException moves to the next one,
     * and if none accepts the URL the manager throws its own.
     */
    public void monitor(URL toMonitor) throws InapropriateURLException {
        Iterator i = monitors.iterator();
        while(i.hasNext()) {
            try {
                ((URLMonitor)i.next()).monitor(toMonitor);
                return;
            }
            catch (InapropriateURLException e) { }
        }
        throw new InapropriateURLException(toMonitor);
    }

    /**
     * The instance is created on the first call.
     */
    public static final URLMonitorManager getInstance() {
        if (instance == null) {
            instance = new URLMonitorManager();
        }
        return instance;
    }

    public void onChange(URLMonitor src, URL changed) {
        log.debug("Change event from: " + src.getClass());
        notifyChange(changed);
    }
}
