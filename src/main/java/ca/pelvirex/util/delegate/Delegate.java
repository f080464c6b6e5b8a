package ca.pelvirex.util.delegate;

/**
 * Allows for delegated handling of events.  That is, a class
 * can implement this interface, and others of this type registered
 * within a parent translating handler to process events.
 * 
 *
 */
public interface Delegate {
	
	/**@param toHandle	If the given object can be handled by this delegate. */
	public boolean canHandle(Object toHandle);
	
	
	/** Returns an instance of the delegate, or null if not applicable to this type of delegate. */
	public Delegate getInstance(Object toHandle) throws ClassCastException,InstantiationException;


	/**
	 * Runs on the object given to getInstance; called after canHandle and getInstance have chosen
	 * this instance.
	 */
	public void handle() throws Exception;
	
}
