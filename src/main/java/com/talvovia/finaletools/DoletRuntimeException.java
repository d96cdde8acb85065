package com.talvovia.finaletools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An unchecked exception wrapping an internal error together with
 * the name of the place where it occurred.
 */
final class DoletRuntimeException extends RuntimeException 
{
	private final Throwable cause;
	private final String source;
	/**
	 * Wraps the cause; a wrapped DoletRuntimeException passes on its own
	 * source and cause instead.
	 * 
	 * @param cause the cause
	 * @param source the source
	 */
	DoletRuntimeException(Throwable cause, String source)
	{
		if (cause instanceof DoletRuntimeException)
		{
			DoletRuntimeException x = (DoletRuntimeException)cause;
			this.source = x.getSource();
			this.cause = x.getCause();
		}
		else
		{
			this.source = source;
			this.cause = cause;
		}
	}
	public Throwable getCause()
	{
		return cause;
	}

	public String getSource()
	{
		return source;
	}

	public String getMessage()
	{
		return MessageFormat.format(
			ResourceBundle.getBundle(strings[0], Locale.getDefault()).getString(strings[1]), 
			source, 
			cause.getMessage());
	}

	public String toString()
	{
		return MessageFormat.format(
			ResourceBundle.getBundle(strings[0], Locale.getDefault()).getString(strings[1]), 
			source, 
			cause.toString());
	}
	
	private static final String [] strings	=
	{
		decode("".toCharArray()),
		decode("".toCharArray()),
	};
	// Reverses the XOR encoding of the string table.
	private static String decode(char[] s)
	{
		for (int i=0, length=s.length; i<length; ++i)
			s[i] ^= ((i%5) == 0) ? 0x1f : (((i%5) == 1) ? 0x28 : (((i%5) == 2) ? 0x47 : (((i%5) == 3) ? 0x52 : 0x19)));
		return new String(s).intern();
	}
}
