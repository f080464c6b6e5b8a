/*
 * Unchecked error whose message always starts with "Not supported: ", followed by the given text
 * or the frame that created it.
 */
package ca.pelvirex.util;

public class NotSupportedError extends RuntimeException {
	private String message;
	
	public NotSupportedError() {
		message = "Not supported: " + Thread.currentThread().getStackTrace()[2].toString();
	}

	public NotSupportedError(String message) {
		this.message = "Not supported: " + message;
	}
	
	public String getMessage() {
		return this.message; 
	}
	
}
