package ca.pelvirex.util.net.jini;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;

import org.apache.log4j.Category;

/**
 * Class for doing various jini-related activities.
 */
public class Jini {

  private static Category log = Category.getInstance(Jini.class.getName());

  /**
   *  Gets a lookup locator to the given URL.
   *
   *@param  lookupURL             a jini lookup URL, pointing to an active
   *      LookupService.
   *@return                       a LookupLocator to the given URL.
   *@exception  CriticalJiniException  if the given URL is invalid
   */
  public static LookupLocator getLookupLocator(String lookupURL) throws CriticalJiniException {
    // Only a malformed URL fails here; no network contact is made until the registrar is
    // requested.
    try {
      return new LookupLocator(lookupURL);
    }
    catch (MalformedURLException mfue) {
      throw new CriticalJiniException("Invalid registry URL: " + lookupURL + ".  Please ensure a lookup is running at the given URL.", mfue);
    }
  }

  /**
   *  Gets a remote reference to registrar running at the given URL.
   *
   *@param  lookupURL             the jini lookup URL, pointing to a running
   *      lookup.
   *@return                       a remote reference to the service registrar at
   *      the given lookupURL
   *@exception  CriticalJiniException  if the object is unreachable
   */
  public static ServiceRegistrar getServiceRegistrar(String lookupURL) throws CriticalJiniException {
    // An invalid URL is reported before any connection is attempted.
    LookupLocator lookup = getLookupLocator(lookupURL);

    try {
      if (log.isDebugEnabled()) {
        log.debug("Getting register from lookup: " + lookup.getHost() + ":" + lookup.getPort());
      }
      return lookup.getRegistrar();
    }
    catch (ConnectException ce) {
      throw new CriticalJiniException("Could not connect to lookup.  Please ensure rmid is running at the configured " + lookup.getHost() + ":" + lookup.getPort(), ce);
    }
    catch (IOException ioe) {
      throw new CriticalJiniException("Error getting registrar", ioe);
    }
    catch (ClassNotFoundException cnfe) {
      throw new CriticalJiniException("Unable to get the registrar", cnfe);
    }
  }

  /**
   *  Register the given ServiceItem at the given URL.
   *
   *@param  item                  the ServiceItem you'd like to register.
   *@param  lookupURL             the URL pointing to a running lookup.
   *@param  leaseTime             the requested length of time (in ms) of the lease.
   *@return                       a ServiceRegistration establishing the lease.
   *@exception  CriticalJiniException  if the registration failed.
   */
  public static ServiceRegistration register(ServiceItem item, String lookupURL, long leaseTime) throws CriticalJiniException {
    // A fresh locator and registrar are fetched on every call, so nothing is cached between
    // registrations.
    LookupLocator lookup = getLookupLocator(lookupURL);

    try {
      if (log.isDebugEnabled()) {
        log.debug("Registering " + item.service.getClass().getName());
      }

      // The registrar may grant a shorter lease than requested; callers should read the expiration
      // from the returned lease.
      return lookup.getRegistrar().register(item, leaseTime);
    }
    catch (ConnectException ce) {
      throw new CriticalJiniException("Could not connect to lookup to register object.  Please ensure that rmid and reggie are running at " + lookup.getHost() + ":" + lookup.getPort(), ce);
    }
    catch (IOException ioe) {
      throw new CriticalJiniException("Error registering object", ioe);
    }
    catch (ClassNotFoundException cnfe) {
      throw new CriticalJiniException("Error registering object", cnfe);
    }
  }

  /**
   *  Register the given object with the given entries at the given URL.
   *
   *@param  item                  the object you'd like to register.
   *@param  entries               a collection of Entry objects
   *@param  lookupURL             the URL pointing to a running lookup.
   *@param  leaseTime             the requested length of time (in ms) of the lease.
   *@return                       a ServiceRegistration establishing the lease.
   *@exception  CriticalJiniException  if the registration failed.
   */
  public static ServiceRegistration register(
      Object item, Collection entries,
      String lookupURL, long leaseTime) throws CriticalJiniException {

    // A null collection registers the service with no attributes instead of failing.
    Entry[] entriesArray;
    if (entries != null) {
      // toArray fails with ArrayStoreException if any element is not an Entry.
      entriesArray = (Entry[]) entries.toArray(new Entry[0]);
    }
    else {
      entriesArray = new Entry[0];
    }
    // A null service ID lets the registrar assign a new one.
    return register(
        new ServiceItem(null, item, entriesArray),
        lookupURL,
        leaseTime);
  }

  /**
   *  Register the given registerable, with its own entries, at the given URL.
   *
   *@param  item                  the object you'd like to register.
   *@param  lookupURL             the URL pointing to a running lookup.
   *@param  leaseTime             the requested length of time (in ms) of the lease.
   *@return                       a ServiceRegistration establishing the lease.
   *@exception  CriticalJiniException  if the registration failed.
   */
  public static ServiceRegistration register(JiniRegisterable item,
      String lookupURL, long leaseTime) throws CriticalJiniException {

    // Only RemoteException from getEntries is wrapped here; registration failures already arrive
    // as CriticalJiniException.
    try {
      Collection entries = item.getEntries();
      // The registerable itself is the registered service object, with its own entries as
      // attributes.
      ServiceRegistration reg = register(item, entries, lookupURL, leaseTime);

      if (log.isDebugEnabled()) {
        String entriesStr = "";

        // Entries are logged only after registration succeeds, and only when debug is on.
        if (entries != null) {
          Iterator i = entries.iterator();

          while (i.hasNext()) {
            Entry currEntry = (Entry) i.next();
            entriesStr += "\n  " + currEntry.getClass().getName() +
                ": '" + currEntry + "'";
          }

          log.debug("Entries:" + entriesStr);
        }
      }

      return reg;
    }
    catch (RemoteException re) {
      throw new CriticalJiniException(
          "RemotException getting entries",
          re);
    }
  }

  /**
   *  Creates a ServiceItem for the given object, with the given service ID and
   *  Entry attributes.
   *
   *@param  id
   *@param  service
   *@param  entries
   *@return                 the ServiceItem representing the given object
   */
  public static ServiceItem createServiceItem(
      ServiceID id, Object service, Entry[] entries) {
    return new ServiceItem(id, service, entries);
  }

  /**
   *  Creates a ServiceItem for the given object with the given Entry
   *  attributes.
   *
   *@param  service
   *@param  entries
   *@return                 a ServiceItem representing the given object
   */
  public static ServiceItem createServiceItem(Object service, Entry[] entries) {
    return createServiceItem(null, service, entries);
  }

  /**
   *  Looks up service with the given ServiceID.
   *
   *@param  lookupURL
   *@param  serviceID
   *@param  serviceTypes
   *@param  attrSetTemplates
   *@param  maxMatches
   *@return                       the first matching ServiceItem
   *@exception  CriticalJiniException  if the object could not be found
   */
  public static ServiceItem lookup(String lookupURL, ServiceID serviceID, Class[] serviceTypes, Entry[] attrSetTemplates, int maxMatches) throws CriticalJiniException {
    ServiceRegistrar registrar = getServiceRegistrar(lookupURL);
    try {
      // maxMatches bounds how many items come back, while totalMatches counts every match, so with
      // a limit of 0 the first branch would index an empty array.
      ServiceMatches matches = registrar.lookup(
          new ServiceTemplate(
          serviceID,
          serviceTypes,
          attrSetTemplates),
          maxMatches);
      if (matches.totalMatches > 0) {
        return matches.items[0];
      }
      else {
        // NoSuchObjectException is a RemoteException, so the catch below turns a miss into a
        // CriticalJiniException as well.
        throw new NoSuchObjectException(
            "Could not find object with service id: "
            + serviceID + " at: " + lookupURL);
      }
    }
    catch (RemoteException re) {
      throw new CriticalJiniException(
          "RemoteException looking up objects from registrar.",
          re);
    }
  }

  /**
   *  Looks up services which match the given templates
   *
   *@param  lookupURL
   *@param  serviceTypes
   *@param  attrSetTemplates
   *@param  maxMatches
   *@return                       the ServiceMatches
   *@exception  CriticalJiniException  if a problem occurred getting the
   *      ServiceMatches
   */
  public static ServiceMatches lookup(
      String lookupURL,
      Class[] serviceTypes,
      Entry[] attrSetTemplates,
      int maxMatches) throws CriticalJiniException {
    ServiceRegistrar registrar = getServiceRegistrar(lookupURL);
    try {
      // A null service ID matches any ID; null types and templates match every service.
      return registrar.lookup(
          new ServiceTemplate(
          null,
          serviceTypes,
          attrSetTemplates),
          maxMatches);
    }
    catch (RemoteException re) {
      throw new CriticalJiniException(
          "RemoteException looking up objects from registrar.",
          re);
    }
  }

  /**
   *  Looks up the service for the given ServiceID.
   *
   *@param  lookupURL             the URL where the registrar is running.
   *@param  serviceID             the ServiceID of the service you want.
   *@return                       the ServiceItem for the given ServiceID
   *@throws  CriticalJiniException if service is not found, or there is an error
   *      fetching it.
   */
  public static ServiceItem lookup(String lookupURL,
      ServiceID serviceID) throws CriticalJiniException {
    // Null types and templates leave the service ID as the only criterion.
    return lookup(lookupURL, serviceID, null, null, Integer.MAX_VALUE);
  }

  /**
   *  Looks up all services with the given templates
   *
   *@param  lookupURL
   *@param  serviceTypes
   *@param  attrSetTemplates
   *@return                       the ServiceMatches
   *@exception  CriticalJiniException  if an error occurrs getting the
   *      ServiceMatches
   */
  public static ServiceMatches lookup(
      String lookupURL,
      Class[] serviceTypes,
      Entry[] attrSetTemplates) throws CriticalJiniException {
    return lookup(lookupURL, serviceTypes, attrSetTemplates, Integer.MAX_VALUE);
  }

  /**
   *  Retrieves all of the services in the given registrar.
   *
   *@param  lookupURL
   *@return                       the ServiceMatches
   *@exception  CriticalJiniException  if an error occurrs getting the
   *      ServiceMatches
   */
  public static ServiceMatches lookupAll(String lookupURL) throws CriticalJiniException {
    // Passing all nulls makes the template match every service in the registrar.
    return lookup(lookupURL, null, null, Integer.MAX_VALUE);
  }

  /**
   *  Finds the implementations of the given class in the given registrar.
   *
   *@param  lookupURL       the URL where the registrar is running.
   *@param  classToFind     the Class you are looking for an implementation of.
   *@return                 the ServiceMatches for the given class
   *@throws  CriticalJiniException if there is an error getting the matches
   */
  public static ServiceMatches lookup(String lookupURL, Class classToFind) throws CriticalJiniException {
    // Matches any service that is an instance of the class, including subclasses and implementors.
    return lookup(lookupURL, new Class[]{classToFind}, null);
  }
}
