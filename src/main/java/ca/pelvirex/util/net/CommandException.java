/*
 * Checked exception holding only a message; CommandResult rebuilds subclasses by name.
 */
package ca.pelvirex.util.net;

public class CommandException extends Exception
{
	public CommandException(String message)
	{
		super(message);
	}
}
