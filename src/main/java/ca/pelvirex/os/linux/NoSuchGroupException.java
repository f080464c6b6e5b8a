/*
 * Checked exception Group throws when a name or numeric id has no entry; the two constructors
 * differ only in the message, e.g. "No such group with id: 42".
 */
package ca.pelvirex.os.linux;

public class NoSuchGroupException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchGroupException(String groupName) {
	super("No such group named: " + groupName);
    }

    public NoSuchGroupException(int gid) {
	super("No such group with id: " + gid);
    }
}
