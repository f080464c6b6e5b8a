package ca.pelvirex.util.net.jini;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.util.TextUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.lookup.entry.Comment;

import org.apache.log4j.Category;

/**
 * A very basic jini service.
 */
public abstract class JiniService extends Application
    implements JiniRegisterable, Stoppable, Serializable {

  private static final StringConfigurationEntry CFG_LOOKUP_URL =
      new StringConfigurationEntry(
      "lookupURL",
      "jini://localhost",
      "Lookup url");

  /**
   * Specifies how long our registration will live, before it must be renewed.
   */
  private static final IntegerConfigurationEntry CFG_LEASE_DURATION =
      new IntegerConfigurationEntry(
      "leaseDuration",
      10 * 60 * 1000,
      "Duration of lease in ms");

  /**
   * Registers one object and keeps renewing its lease until interrupted or stopped.
   */
  public class RegistrationRenewer implements Runnable, Serializable {
    private final JiniRegisterable registerable;
    private Lease lease = null;
    private long sleepFor = -1;
    private transient Thread thread;

    public RegistrationRenewer(JiniRegisterable registerable) {
      this.registerable = registerable;
    }

    public void run() {
      thread = Thread.currentThread();
      try {
        ServiceRegistration registered = Jini.register(
            this.registerable,
            lookupURL,
            leaseDuration);
        lease = registered.getLease();

        // Wakes 10 s before expiry to leave time for the renewal call; a 600000 ms lease sleeps
        // about 590000 ms. A lease shorter than 10 s gives a negative value and ends the loop at
        // once.
        sleepFor = lease.getExpiration() - System.currentTimeMillis() - 10000;

        log.info("Registered tobject: " + registerable.getClass().getName() + ": " + registerable + " \n\tuntil " + new Date(lease.getExpiration()) + " (" + TextUtil.millisToString(lease.getExpiration() - System.currentTimeMillis()) + ")");

        for ( ;;) {

          try {
            if (sleepFor > 0) {
              Thread.sleep(sleepFor);
            }
          }
          catch (InterruptedException ie) {
            // An interrupt is treated as a request to shut down.
            sleepFor = -1;
          }

          // An interrupt sets sleepFor to -1, which skips renewal and falls through to the exit
          // check below.
          if (sleepFor > 0) {
            try {
              lease.renew(leaseDuration);
              log.debug("Renewed lease until " + new Date(lease.getExpiration()));

              sleepFor = lease.getExpiration() - System.currentTimeMillis() - 10000;
            }
            catch (LeaseDeniedException lde) {
              throw new CriticalJiniException("Error renewing lease", lde);
            }
            catch (UnknownLeaseException ule) {
              throw new CriticalJiniException("Registrar forgot about our original lease for some reason.", ule);
            }
            catch (RemoteException re) {
              throw new CriticalJiniException("RemoteException trying to re-register lease.", re);
            }
          }

          if (sleepFor < 0) {
            log.debug("'Shutting down " + registerable);
            break;
          }

          log.debug("Renewing in " + TextUtil.millisToString(sleepFor));
        }
      }
      catch (CriticalJiniException e) {
        log.warn("A CriticalJiniException was caught shutting down.", e);
        // Any unrecoverable lease failure ends the whole JVM, not just this thread.
        System.exit(-1);
      }
    }

    /**
     * Cancels this renewer's lease and wakes its thread.
     */
    public void stop() {
      sleepFor = -1;
      try {
        lease.cancel();
      }
      catch (UnknownLeaseException ule) {
        log.info("UnknownLeaseException cancelling lease", ule);
      }
      catch (RemoteException re) {
        log.info("RemoteException cancelling lease", re);
      }

      thread.interrupt();
    }
  }

  private static Category log = Category.getInstance(JiniService.class.getName());
  private JiniRegisterable registerable;
  private final String lookupURL = CFG_LOOKUP_URL.getStringValue();
  /**
   * The default of 10 * 60 * 1000 ms equals ten minutes.
   */
  private final long leaseDuration =
      CFG_LEASE_DURATION.getIntValue().intValue();
  private final boolean shuttingDown = true;
  private final transient Collection<RegistrationRenewer> renewers =
      new ArrayList<RegistrationRenewer>();
  private transient RegistrationRenewer selfRenewer;
  /** Stub of the running service, carried by the registered copies. */
  private Stoppable running;

  public JiniService() {
    super("Starts a jini service");
  }

  /**
   *  Constructor for a JiniService
   *
   *@param  description  The description for this service.
   */
  public JiniService(String description) {
    super(description);
  }

  protected void run(ArgumentContext ctx) throws Throwable {
    this.running = (Stoppable) UnicastRemoteObject.exportObject(this, 0);

    Iterator i = getRegisterables().iterator();
    while (i.hasNext()) {
      RegistrationRenewer renewer =
          new RegistrationRenewer((JiniRegisterable) i.next());
      this.renewers.add(renewer);
      // Each registerable is renewed on its own thread.
      new Thread(renewer).start();
    }

    log.debug("Registering self.");
    this.selfRenewer = new RegistrationRenewer(this);
    this.renewers.add(this.selfRenewer);
    new Thread(this.selfRenewer).start();

    // Blocks until stop() clears the list and sends a notify.
    synchronized (renewers) {
      while (renewers.size() > 0) {
        try {
          renewers.wait();
        }
        catch (InterruptedException e) {}
      }
    }
    // Lets a remote stop() call return before the process may end.
    while (!UnicastRemoteObject.unexportObject(this, false)) {
      Thread.sleep(100);
    }

    log.info("All registerables have completed... shutting down.");
  }

  protected abstract Collection getRegisterables();

  /**
   *  Shuts the service down: stops the renewal of every registration, our
   *  own included, and wakes up the waiting run loop. On a copy fetched from
   *  the lookup service the call is passed on to the running service.
   *
   *@exception  CriticalJiniException  if an exception occurs which is unrecoverable
   */
  public void stop() throws CriticalJiniException {
    if (this.renewers == null) {
      try {
        this.running.stop();
      }
      catch (RemoteException re) {
        throw new CriticalJiniException("Could not reach the running service", re);
      }
      return;
    }
    log.info("Was killed.  Shutting down...");

    synchronized (this.renewers) {
      Iterator i = this.renewers.iterator();
      while (i.hasNext()) {
        ((RegistrationRenewer) i.next()).stop();
      }
      // The list is emptied so that the woken run loop sees zero renewers and exits.
      this.renewers.clear();
      this.renewers.notifyAll();
    }
  }

  /**
   *  Returns a String representation of this object.
   *
   *@return    this objects class name, and the local hostname
   */
  public String toString() {

    try {
      return this.getClass().getName() + " on " + InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      return this.getClass().getName() + " running somewhere";
    }
  }

  public Collection getEntries() throws CriticalJiniException, RemoteException {
    List<Comment> result = new ArrayList<Comment>();
    // Advertises this service only by its brief description.
    result.add(new Comment(this.getBriefDescription()));
    return result;
  }
}
