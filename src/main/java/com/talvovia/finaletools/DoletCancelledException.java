package com.talvovia.finaletools;

/**
 * An exception thrown when the user cancels an operation.
 */
final class DoletCancelledException extends DoletException 
{
	private static final String message = decode("".toCharArray());
	DoletCancelledException()
	{
		super(message);
	}
	// Reverses the XOR encoding of the string.
	private static String decode(char[] s)
	{
		for (int i=0, length=s.length; i<length; ++i)
			s[i] ^= ((i%5) == 0) ? 0x20 : (((i%5) == 1) ? 0x45 : (((i%5) == 2) ? 0x7b : (((i%5) == 3) ? 0x30 : 0x76)));
		return new String(s).intern();
	}
}
