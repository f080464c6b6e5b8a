package ca.pelvirex.util.debug;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.TextUtil;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Tracks progress of various components, ie. files (or just a set number) when processing often happens remotely and in parallel and is associated with a response.
 * The listener component would track the concurrent transactions and associate the requests with response ids and call stampComplete(responseid).
 * 
 * <pre>
 *    Component comp = new Component();
 *    int totalRunTime=1000*60*10; long start = System.currentTimeMillis();
 *    while(System.currentTimeMillis()<start+totalRunTime){
 *       ExternalInput input = getInput();
 *       comp.addStatus(input.getID(),"External operation: " + input.toString());
 *       doSomething(input); 
 *    }
 * }
 * </pre>
 * 
 * This replaces the need to do the following with an external operation that will respond at a later time:
 * 
 * <pre>
 * 	for(/* thousands of transactions * /){
 *		TransactionRequest currRequest = getTransactionRequest();
 *		doSomething(currRequest);
 *	}
 * 	
 * 	//.....later on depending on how the TransationRequest is being sent....
 * 	public void OnDataAvail(TransactionRequest req){
 *		log.info("Completed.");
 * 	}
 * 
 * 	public void OnFileUploaded(TransactionRequest req){
 *		log.info("Uploaded file.");
 * 	}
 * </pre>
 * 
 * Instead, we should just:
 * 
 * <pre>
 * 	for(/* thousands of transactions * /){
 *		TransactionRequest currRequest = getTransactionRequest();
 *		statusTracker.addStatus(currRequest.getResponseID(),currRequest.getDescription());
 *		doSomething(currRequest);
 *	}
 * 	
 * 	//.....later on depending on how the TransationRequest is being sent....
 * 	public void OnDataAvail(TransactionRequest req){
 * 		statusTracker.stampComplete(req.getResponseID());
 *		log.info("Completed.");
 * 	}
 * 
 * 	public void OnFileUploaded(TransactionRequest req){
 * 		statusTracker.stampComplete(req.getResponseID());
 *		log.info("Uploaded file.");
 * 	}
 * </pre>
 * 
 * Note that the tracker must tie to the events generically, meaning that in the listen event above "req.getResponseID()" must be some function of the received event so the appropriate responseid is passed to the statusTracker for it to stamp.
 * 
 * TODO: Allow subprocesses to be registered. (Subprocess events).
 * TODO: Detect udpates with the same info and coalesce to one line only.
 * 
 */
public abstract class StatusTracker implements Listener{
	
	/**
	 * code is the map key, so it must be comparable with every other code in the same tracker.
	 * when holds elapsed time since the tracker was built, not wall time.
	 */
	public static class Status{
		public Object code;
		public String msg;
		public boolean complete=false;
		public String when;
		
		public Status(Object code,String msg){
			this.code=code;
			this.msg=msg;
		}
		
		@Override
		public String toString(){
			return code + ": " + (complete?("completed at " + when):("incomplete")) + " - " + msg;
		}
		
	}
	
	private static final Logger log = Logger.getLogger(StatusTracker.class);
	
	/**
	 * A TreeMap keeps codes sorted in the dump, but a null code or codes of mixed types make put
	 * or get throw.
	 */
	private Map<Object,Status> statusByCode = new TreeMap<Object, Status>();
	private long start;
	
	/**
	 * Subscribes itself to the message bus during construction, before any subclass constructor
	 * has run, so onEvent may be called on a partly built object.
	 */
	public StatusTracker(){
		MessageBus.subscribe(this);
		start = System.currentTimeMillis();
	}
	
	@Override
	public abstract boolean onEvent(Object sender, Event event);
	
	/**
	 * Adding an existing code replaces its status, resetting it to incomplete.
	 */
	public void addStatus(Object code,String msg){
		statusByCode.put(code,new Status(code,msg));
	}
	
	/**
	 * Unknown codes and already completed ones are ignored, so only the first completion is
	 * stamped and dumped.
	 */
	public void stampComplete(Object code){
		Status status = statusByCode.get(code);
		if(status!=null && !status.complete){
			status.complete=true;
			status.when = TextUtil.sinceToString(start);
			dumpStatus(status);
		}
	}
	
	/**
	 * Completed statuses are listed first, with the changed one marked by '*', then incomplete
	 * ones. Pass null to mark none.
	 */
	public void dumpStatus(Status changed){
		String msg = "\n\n============== Status at " + TextUtil.sinceToString(start) + " ===============\n";
		for(Status curr:statusByCode.values()){
			if(curr.complete){//Complete first
				msg += "  " + (curr.equals(changed)?"*":"") + curr +"\n";
			}
		}
		for(Status curr:statusByCode.values()){
			if(!curr.complete){
				msg += "  " + curr +"\n";
			}
		}
		msg += "==============\n";
		log.info(msg);
	}
	
	public void dumpStatus(){
		dumpStatus(null);
	}
	
	
}
