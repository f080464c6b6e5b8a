/*
 * Keeps a registerable's lookup attributes in one list that starts with a name and a comment and
 * grows through addEntry in subclasses; getEntries returns that same list, so callers see entries
 * added later.
 */
package ca.pelvirex.util.net.jini;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;

/**
 * A generic registerable... just add Entrys (like Name, Comments, etc.).
 */
public class GenericJiniRegisterable implements JiniRegisterable {

  private List entries = new ArrayList();

  public GenericJiniRegisterable(Name name, Comment comment) {
    this.entries.add(name);
    this.entries.add(comment);
  }

  public final Collection getEntries() throws CriticalJiniException,
    RemoteException {
    return entries;
  }

  protected void addEntry(Entry entry) {
    entries.add(entry);
  }
}
