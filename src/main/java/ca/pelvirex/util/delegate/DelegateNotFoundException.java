/*
 * Checked exception whose message names the object no delegate accepted.
 */
package ca.pelvirex.util.delegate;

public class DelegateNotFoundException extends Exception {
	
	public DelegateNotFoundException(Object toHandle){
		super("Could not find delegate to handle: " + toHandle);
	}
	
}
