package ca.pelvirex.util.delegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of a collection of delegates that can handle different incoming objects.  When an object comes in
 * to be handled, each delegate object is requested to see if it can handle the incoming object, and instances are used 
 * to handle.  This allows for a translating delegate, ie. one that handles the &quot;AddDocumentRequest&quot; and converts
 * to a represntation item, that the superclass is &quot;OnDocumentAdd(Document doc)&quot; and is called with the converted
 * parameter.  Configuration will be that many different delegates must be configured.  Any particular object can only
 * be handles by one delegate, in order of configuration.  If it is intended to quietly ignore such a condition, it should be thrown out of <code>DelegationHandler.onDelegate</code>.
 * It is up to the implementation the behaviour when no delegate can be found.
 * 
 * 
 */
public class DelegatorImpl implements Delegator {
	
	private static Logger log = Logger.getLogger(DelegatorImpl.class);
	protected List<Delegate> delegates = new ArrayList<Delegate>();
	/**
	 * Not read by any shown code.
	 */
	protected boolean loadQuietly=false;//Internalize
	
	public void addDelegate(Delegate delegate){
		delegates.add(delegate);
	}

	public boolean hasDelegates(){
		return !delegates.isEmpty();
	}

	
	/**
	 * Each delegate is given the toHandle object, and queried its ability to handle it.
	 */
	public Delegate getDelegate(Object toHandle) throws DelegateNotFoundException {

		if(log.isDebugEnabled()){
			log.debug("Getting delegate for: " + toHandle);
		}
		Delegate delegate=null;
		Delegate currDelegate=null;
		// Only with debug logging on does an empty list throw this RuntimeException. Otherwise it
		// falls through to DelegateNotFoundException.
		if(log.isDebugEnabled() && delegates.isEmpty()){
			throw new RuntimeException("No delegates have been registered for: " + getClass().getName() + ".  Ensure delegates are registered before attempting to find one.  DEV: delegates are to be registered on delgate creation, usually from an configuration entry.");
		}
		Iterator i = delegates.iterator();
		while(i.hasNext()){
			currDelegate = (Delegate)i.next();
			if(log.isDebugEnabled()){
				log.debug("Trying: " + currDelegate);
			}
			// The first delegate in order that accepts the object and instantiates wins. A failed
			// instantiation moves on to the next delegate.
			if(currDelegate.canHandle(toHandle)){
				try{
					// A null result here is not skipped: the debug log would throw, and otherwise
					// the loop stops with no delegate.
					delegate = currDelegate.getInstance(toHandle);
					if(log.isDebugEnabled()){
						log.debug("Found delegate: " + delegate.getClass().getName());
					}
					break;
				}catch(InstantiationException ie){
					log.warn("Caught exception instantiating: " + toHandle + ".  Ignoring this delegate and moving on to next.");
				}
			}
		}
		
		if(delegate==null){
			throw new DelegateNotFoundException(toHandle);
		}else{
			return delegate;
		}
	}
	

	
	public void handle(Object toHandle) throws Exception {
		Delegate handler = getDelegate(toHandle);
		// getDelegate throws rather than returning null, so the else branch is not reached.
		if(handler!=null){
			onDelegate(toHandle,handler);
			handler.handle();
		}else{
			throw new DelegateNotFoundException("No delegate exists to handle the given object: " + toHandle);
		}
	}
	
	/** Called before the chosen delegate handles the object. */
	protected void onDelegate(Object toHandle, Delegate handler) {
		//Default does nothing.
	} 


}
