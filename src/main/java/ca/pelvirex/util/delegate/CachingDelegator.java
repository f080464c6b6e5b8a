package ca.pelvirex.util.delegate;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * This caching handler supposes that the delegates being used do not vary based on the parameter
 * &quot;parameter&quot; passed into the method 
 * <pre>
 * 	public void handle(Parameter parameter)
 * </pre>
 * but only on the type.  In short, for a given object (class, not instance) passed in the same delegate would 
 * be the result.  If this is not the case, do not use a CachingHandler.
 * 
 * 
 */
public class CachingDelegator extends DelegatorImpl {
	
	private static Category log = Category.getInstance(CachingDelegator.class.getName());
	
	/**
	 * Keys are whatever getDelegateKeyFor returns, by default the handled object itself, compared
	 * by equals and hashCode.
	 */
	protected Map cachedDelegates = new HashMap();
	
	/**
	 * @see DelegatorImpl#handle(Object)
	 */
	public void handle(Object toHandle) throws Exception{
		// A cached delegate acts as a factory: getInstance gives the handler that actually runs.
		Object key = getDelegateKeyFor(toHandle);
		Delegate delegate = (Delegate)cachedDelegates.get(key);
		if(delegate!=null){
			Delegate handler = delegate.getInstance(toHandle);
			onDelegate(toHandle,handler);
			handler.handle();//TODO - Thread pool it.
		}else{//No cached delegate for this key
			delegate = getDelegate(toHandle);//Find and run a delegate
			onDelegate(toHandle,delegate);
			delegate.handle();
			if(delegate!=null && key!=null){
				cachedDelegates.put(key,delegate);
				log.debug("Caching delegate: " + delegate.getClass().getName() + " for use with key: " + key);
			}
		}
	}
	
	/**
	 * This can be overriden when the caching predicate is whether the PARAMETER to the method argument
	 * is of a certain type and the delegate must be cached using a dtype as well, ie. looking at an id 
	 * attribute in the parameter.  More colloquially, where the parameter has a type attribute and 
	 * delegates must be retrieved as a function of the item inside except for the first time.
	 */
	protected Object getDelegateKeyFor(Object toHandle) throws ClassCastException{
		// Subclasses may return a type or id so that equal keys share one delegate.
		return toHandle;//The object itself
	}
	
	
}
