/*
 * Packs a font size and a font number into one int and splits them out again, and builds the caret
 * command that sets a size. Any pair of shorts survives the round trip.
 */
package com.talvovia.finaletools;

final class SizeFont
// A font size and a font number packed into an int (font in the high half, size in the low half), and
// the caret command that sets a size.
{
    // the name of the host's caret command that sets the size
    private static final String command = "size";


    private SizeFont()
    {
    }


    static int set(short size, short font)
    {
        // Masking keeps a negative size from filling the font half with ones. For example, size 12
        // and font 3 give 3 << 16 | 12 = 196620.
        return (font & 0xFFFF) << 16 | (size & 0xFFFF);
    }


    static short getSize(int sizeFont)
    {
        return (short) (sizeFont & 0xFFFF);
    }


    static short getFont(int sizeFont)
    {
        // The unsigned shift brings down exactly the font's 16 bits, and the cast restores its
        // sign.
        return (short) (sizeFont >>> 16);
    }


    static String sizeCarets(short size)
    // The caret command that sets the size: '^', the command's name, the size in parentheses.
    {
        // For example, size 14 gives "^size(14)".
        return "^" + command + "(" + Short.toString(size) + ")";
    }
}
