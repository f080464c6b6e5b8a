/*
 * A Jini service that advertises RMI-exported objects through proxies. run binds the subclass's
 * remote objects with RMI.bind and keeps the returned names in bindNames, then enters the
 * inherited service loop, which calls getRegisterables. For each bound name, that method looks the
 * object up again, builds a Name from the bind name and a Comment from the object's class and the
 * local host, and asks the subclass for a JiniRegisterable proxy. When the loop returns or throws,
 * the names are unbound and the objects are unexported.
 */
package ca.pelvirex.util.net.jini;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.util.net.rmi.RMI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;

import org.apache.log4j.Logger;

public abstract class RMIProxyJiniService extends JiniService {

  private static Logger log = Logger.getLogger(RMIProxyJiniService.class);

  /**
   * The names under which the RMI registerables were bound.
   */
  protected Collection bindNames = new ArrayList();

  public RMIProxyJiniService(String description) {
    super(description);
  }

  protected void run(ArgumentContext ctx) throws Throwable {
    // Objects are bound before super.run(ctx) calls getRegisterables(), which relies on bindNames
    // being filled.
    Collection remotes = getRMIRegisterables();
    this.bindNames = RMI.bind(remotes);
    try {
      super.run(ctx);
    }
    finally {
      // Unbinds the names even when the run fails, and unexports the objects so the process can end.
      RMI.unbind(this.bindNames);
      for (Iterator i = remotes.iterator(); i.hasNext();) {
        // Passing true unexports the object even while calls to it are still in progress.
        UnicastRemoteObject.unexportObject((Remote) i.next(), true);
      }
    }
  }

  /**
   * Returns the objects to bind; each is later cast to Remote for unexporting, so every element
   * must implement Remote.
   */
  protected abstract Collection getRMIRegisterables();

  /**
   * Final, so subclasses shape what gets advertised only through getRMIRegisterables and
   * getProxyFor.
   */
  protected final Collection getRegisterables() {
    Collection<JiniRegisterable> registerables = new ArrayList<JiniRegisterable>();
    Iterator i = this.bindNames.iterator();

    while (i.hasNext()) {
      String currName = (String) i.next();
      Remote remote = null;
      try {
        remote = RMI.lookup(currName);
      }
      catch (NotBoundException e) {
        // A name that was just bound but cannot be found ends the whole process with status -1
        // instead of being skipped.
        log.error("Could not find object that was just bound: " + currName);
        System.exit(-1);
      }
      catch (Exception e) {
        log.error("Error fetching bound object via RMI, for advertisment via JINI.", e);
        System.exit(-1);
      }

      Name name = new Name(currName);
      Comment comment;
      try {
        // For example, a remote of class FooImpl on host alpha.lan gives "FooImpl running at:
        // alpha.lan".
        comment =
            new Comment(remote.getClass().getName() +
            " running at: " + InetAddress.getLocalHost().getCanonicalHostName());
      }
      catch (UnknownHostException e) {
        comment =
            new Comment(remote.getClass().getName() +
            " running at an unresolvable location");
      }

      registerables.add(
          getProxyFor(remote, name, comment));
    }

    return registerables;
  }

  protected abstract JiniRegisterable getProxyFor(Remote remote,
      Name name,
      Comment comment);
}
