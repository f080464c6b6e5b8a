/*
 * Callback contract through which a caught Throwable is handed to an implementation.
 */
package ca.pelvirex.error;

public interface ErrorHandler {
  public void handle(Throwable t);
}
