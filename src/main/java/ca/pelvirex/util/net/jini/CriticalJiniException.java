package ca.pelvirex.util.net.jini;

import ca.pelvirex.util.NestableException;

/**
 *  Thrown when a jini operation fails in a way that can not be recovered from.
 */
public class CriticalJiniException extends NestableException {

  /**
   * Wraps the underlying failure so callers can read the cause.
   */
  public CriticalJiniException(String message, Throwable cause) {
    super(message, cause);
  }
}
