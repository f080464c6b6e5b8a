package ca.beq.util.win32.registry;

/** Stand-in for jRegistryKey's RegistryException (unchecked); see RegistryKey. */
public class RegistryException extends RuntimeException {
	public RegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
