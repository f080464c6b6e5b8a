/*
 * Checked exception for a failed lookup of a user name or numeric id, with the name or id placed
 * in the message, e.g. "No such user with id:7".
 */
package ca.pelvirex.os.linux;

public class NoSuchUserException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchUserException(String userName) {
	super("No such user named: " + userName);
    }

    public NoSuchUserException(int uid) {
	super("No such user with id:" + uid);
    }
}
