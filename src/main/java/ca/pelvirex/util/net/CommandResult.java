/*
 * Holds the outcome of a command as either a text message or a CommandException, and converts it
 * to and from one line of text. toString writes an error as the header, the exception class name,
 * a space and its message. fromString reverses that, rebuilding the named exception when it can.
 */
package ca.pelvirex.util.net;

import java.lang.reflect.Constructor;

import org.apache.log4j.Category;

public class CommandResult
{
	private static Category log = Category.getInstance(CommandResult.class.getName());

	public static final String ERROR_HEADER = "ERROR: ";
	private CommandException error = null;
	private String message = "";

	private CommandResult()
	{
	}

	public CommandResult(String line)
	{
		this();
		this.message = line;
	}

	public CommandResult(CommandException except)
	{
		this();
		this.error = except;
	}

	public CommandException getError()
	{
		return error;
	}

	public String getMessage()
	{
		return message;
	}

	public static CommandResult fromString(String line)
	{
		CommandResult result = new CommandResult();
		// Example: "ERROR: ca.pelvirex.util.net.CommandException disk full" gives the class name
		// ca.pelvirex.util.net.CommandException and the message "disk full".
		if (line.startsWith(ERROR_HEADER))
		{
			line = line.substring(ERROR_HEADER.length()).trim();
			// With no space after the class name the message is empty.
			int spacePos = line.indexOf(" ");
			String className = (spacePos < 0) ? line : line.substring(0, spacePos);
			String message = (spacePos < 0) ? "" : line.substring(spacePos+1);
			if (className != null)
			{
				try
				{
					Class errClass = Class.forName(className);
					// only exception types may be built from the received class name
					if (CommandException.class.isAssignableFrom(errClass))
					{
						// Needs a public constructor taking one String; any lookup, type or
						// construction failure falls through to a plain CommandException with the
						// same message.
						Constructor constructor = errClass.getConstructor(new Class[] { String.class });
						result.error = (CommandException)constructor.newInstance(new Object[] { message });
					}
				}
				catch (Exception e)
				{
					log.debug("error creating CommandException... creating default CommandException.",e);
				}
			}
			if (result.error == null)
				result.error = new CommandException(message);
		}
		else
			result.message = line;
		return result;
	}

	public String toString()
	{
		String result;
		// An error takes precedence over the message.
		if (error != null)
			result = ERROR_HEADER + error.getClass().getName() + " " + error.getMessage();
		else
			result = message;
		return result;
	}
}
