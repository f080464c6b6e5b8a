/*
 * Static helpers for random ints and strings, both built on Math.random.
 */
package ca.pelvirex.util;

public class Random {
	
	public static final String ALPHA_LOW = "abcdefghijklmnopqrstuvwxyz";
	public static final String NUMBERS = "0123456789";

	public static int between(int low, int high) {
		// The result lies from low up to high minus one, and equal bounds give low.
		return low + (int) ((high-low)*Math.random());
	}
	
	public static String randomStringFrom(String group, int length) {
		String gen = "";
		
		for( int i = 0; i < length; i++ ) {
			int len = group.length();
			gen += "" + group.charAt((int) (Math.random() * len));
		}
		
		return gen;
	}
	
}
