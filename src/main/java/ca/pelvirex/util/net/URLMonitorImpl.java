/*
 * Base for URL monitors that keeps listeners and passes each change to every listener, in the
 * order added, with this monitor as the source.
 */
package ca.pelvirex.util.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class URLMonitorImpl
    implements URLMonitor
{
    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    protected Collection listeners = new ArrayList();

    public URLMonitorImpl(URLMonitorListener listener)
    {
        this();
        addListener(listener);
    }

    protected URLMonitorImpl()
    {
    }

    public void addListener(URLMonitorListener listener)
    {
        listeners.add(listener);
    }

    protected void notifyChange(URL changed)
    {
        Iterator i = listeners.iterator();
        while(i.hasNext()) {
            ((URLMonitorListener)i.next()).onChange(
                this,
                changed);
        }
    }
}
