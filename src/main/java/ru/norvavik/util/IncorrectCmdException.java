package ru.norvavik.util;

/**
 * Exception is thrown by the parser when it detects
 * incorrect command line. Incorrect means that line
 * it doesn't meets some rules.
 * 
 *
 */
public class IncorrectCmdException extends Exception
{

	/** Automatically generated serial version UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs an <code>IncorrectCmdException</code> without
	 * a detail message.
	 */
	public IncorrectCmdException()
	{
		super();
	}
	
	/**
	 * Constructs an <code>IncorrectCmdException</code> with a
	 * detail message.
	 * 
	 * @param message a description of incorrect string
	 */
	public IncorrectCmdException(String message)
	{
		// This is a checked exception, so the CommandRepresentation constructor's callers must
		// catch or declare it.
		super(message);
	}
}
