package ca.pelvirex.util.delegate;

public interface Delegator {
	
	/**
	 * Order of adding is the order delegates are tried in.
	 */
	public void addDelegate(Delegate delegate);
	
	/** Iterates through delegates looking for one that can handle the object to be handled, throws DelegateNotFoundException if delegate not found.  */
	public Delegate getDelegate(Object toHandle) throws DelegateNotFoundException;
	
	/**
	 * True once at least one delegate has been added.
	 */
	public boolean hasDelegates();
	
}
