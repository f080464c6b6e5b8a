package ca.pelvirex.util.debug;

import ca.pelvirex.util.HitEnterWaiter;

import org.apache.log4j.Logger;

/**
 * Allows code to manufacture errors at preset probabilities for testing.
 * TODO: Allow more specific stages, weighting, one off.
 */
public class ErrorMaker {
	
	public static class DeliberateError extends RuntimeException{
		private static final long serialVersionUID = 1L;
		public DeliberateError(String msg){
			super(msg);
		}
	}

	public enum Probability{
		TESTING,//Probability set intended only for testing
		OFTEN,//An error that can happen often but shouldn't
		RARELY //An error that can rarely happen but shouldn't
	}
	
	public static final Logger log = Logger.getLogger(ErrorMaker.class);
	private static int probSet;
	
	/**
	 * The error itself.  Perhaps the various functions and error event selection should be independant
	 * of standard application code.
	 */
	public static class ManufacturedError{
		
		private double[] probabilities;
		private String name;
		
		public ManufacturedError(double[] probabilities){
			this.probabilities = probabilities;
		}
		
		/**
		 * Throws DeliberateError when the roll for the active probability set succeeds.
		 */
		public void occur(){
			occur(true);
		}
		
		/**
		 * Does nothing and returns false until enable() has been confirmed. When die is true a
		 * successful roll throws instead of returning.
		 */
		private boolean occur(boolean die){

			boolean result=false;
			if(enabled){
				// The name is taken from the caller's frame on first use and then kept, so one
				// instance shared by several call sites reports the first site only.
				if(name==null){
					// Frames: getStackTrace, occur(boolean), occur()/occured(), caller
					StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
					name = elem.getClassName() + "." + elem.getMethodName() + ":" + elem.getLineNumber();
				}
				// probSet is the ordinal of the enabled Probability. With fewer values than sets,
				// the last given value is used, and an empty array fails with an index exception.
				if(probSet<probabilities.length){
					result=occurIfLessThan(probabilities[probSet],die);
				}else{
					log.warn("No probability given for set: " + ErrorMaker.Probability.values()[probSet] + " in error: " + name + ".  Specify at least " + (probSet) + " probabilities to enable.  Using: " + ErrorMaker.Probability.values()[probabilities.length-1] + " (" + probabilities[probabilities.length-1] + ")");
					result=occurIfLessThan(probabilities[probabilities.length-1],die);
				}
			}
			return result;
		}
		
		public boolean occured(){
			return occur(false);
		}
		
		/**
		 * Values are chances per 100: a value of 5 fires when the roll in [0,100) is below 5,
		 * about one call in twenty. Zero never fires, and 100 or more always does.
		 */
		private boolean occurIfLessThan(double val,boolean die){
			double rolled = Math.random()*100;
			if(rolled < val){
				log.info("Triggered error: " + name + " (" + rolled +"<" + val + ")");
				if(die){
					throw new DeliberateError("Triggered error at: " + name);
				}
				return true;
			}
			return false;
		}
		
	}
	
	private static boolean enabled=false;
	
	/**
	 * 
	 * @param probabilities - The error will trigger randomly, given these probabilities which represent the chance to trigger per 100, one per probability set selectable with <code>enable()</code>
	 */
	public static ManufacturedError declareError(double ... probabilities ){
		return new ManufacturedError(probabilities);
	}
	
	/**
	 * Assume only used for tests.
	 */
	public static void enable(){
		enable(Probability.TESTING);
	}
	
	/**
	 * Blocks for up to 5 seconds on the console. If enter is not hit, nothing changes and errors
	 * stay disabled.
	 */
	public static void enable(Probability probability){
		System.out.println("Hit enter within 5s to enable error generation at probability: " + probability + ".\nError generation should only be used in testing!");
		HitEnterWaiter waiter = new HitEnterWaiter(5);
		if(waiter.waitForEnter()){
			System.out.println("Enabling error maker.\n");
			enabled=true;
			probSet=probability.ordinal();
		}
	}
	
}
