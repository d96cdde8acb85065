package com.talvovia.finaletools;

/**
 * Base class of the checked Dolet exceptions.
 */
class DoletException extends Exception 
{
	/**
	 * Constructs a DoletException with the specified detail message.
	 * 
	 * @param message the detail message.
	 */
	DoletException(String message)
	{
		super(message);
	}

}
