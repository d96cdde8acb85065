/*
 * Static helpers that set, clear and test single effect bits in a short and write the whole value
 * as a caret command; every setter returns a new value, since a short argument is passed by value.
 */
package com.talvovia.finaletools;

final class Efx
// The font effects of a text, packed as bits into a short, and the caret command that sets them.
{
    private static final short BOLD = 0x0001;
    private static final short ITALIC = 0x0002;
    private static final short UNDERLINE = 0x0004;
    private static final short STRIKEOUT = 0x0008;
    private static final short ABSOLUTE = 0x0010;        // the size is not scaled with the page
    private static final short HIDDEN = 0x0020;        // the text is not printed
    /**
     * STYLES groups the four style bits so that setPlain can clear them in one step while ABSOLUTE
     * and HIDDEN are kept.
     */
    private static final short STYLES = BOLD | ITALIC | UNDERLINE | STRIKEOUT;

    // the name of the host's caret command that sets the effects
    private static final String command = "efx";


    private Efx()
    {
    }


    static String carets(short efx, Version version)
    // The caret command that sets these effects: '^', the command's name, the effects in parentheses.
    {
        // The value is written in decimal, e.g. bold with italic (0x0003) gives "^efx(3)".
        return "^" + command + "(" + Short.toString(efx) + ")";
    }


    static boolean isAbsolute(short efx)
    {
        return (efx & ABSOLUTE) != 0;
    }


    static short setAbsolute(short efx, boolean on)
    {
        return set(efx, ABSOLUTE, on);
    }


    static short setBold(short efx, boolean on)
    {
        return set(efx, BOLD, on);
    }


    static short setHidden(short efx, boolean on)
    {
        return set(efx, HIDDEN, on);
    }


    static short setItalic(short efx, boolean on)
    {
        return set(efx, ITALIC, on);
    }


    static short setPlain(short efx, boolean on)
    // plain clears bold, italic, underline and strikeout; turning plain off changes nothing
    {
        return on ? set(efx, STYLES, false) : efx;
    }


    static short setStrikeout(short efx, boolean on)
    {
        return set(efx, STRIKEOUT, on);
    }


    static short setUnderline(short efx, boolean on)
    {
        return set(efx, UNDERLINE, on);
    }


    private static short set(short efx, short bits, boolean on)
    {
        // The bit operation yields an int that is cast back to short, keeping every other bit of
        // the caller's value; e.g. clearing ITALIC from 3 gives 1.
        return (short) (on ? efx | bits : efx & ~bits);
    }
}
