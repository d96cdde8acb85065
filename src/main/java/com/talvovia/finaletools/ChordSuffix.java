/*
 * Holds one character of a chord suffix and can rebuild the whole suffix as text. getAllInciString
 * walks the suffix's incis with a separate record, turning each flag into a leading 'b' or '#' and
 * each symbol into a character, so the record it is called on keeps its place.
 */
package com.talvovia.finaletools;

final class ChordSuffix extends Other
// One character of a chord suffix: cmper is the suffix, one inci for each character.
{
    private int symbol;        // the character: a code point (FIN_2012 and later) or the native value
    private short xdisp;        // horizontal displacement
    private short ydisp;        // vertical displacement
    private short size;        // font size
    private short font;        // font number
    private short efx;        // font effects (see Efx)
    private short flag;        // FLAT or SHARP: the character is preceded by a flat or a sharp

    private final Pdk fx;

    /**
     * FLAT and SHARP are bit masks tested against flag; FLAT is tested first, so a flag with both
     * bits set yields 'b'.
     */
    static final short FLAT = 128;
    static final short SHARP = 64;
    // Harmony.createSuffix writes a '^' as this symbol, in font 0.
    static final int TRIANGLE = 177;


    ChordSuffix(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_CHORD_SUFFIX, version);
        fx = pfx;
    }


    String getAllInciString()
    // the text of the whole suffix this character belongs to
    {
        return getAllInciString(getCmper());
    }


    String getAllInciString(short pcmper)
    // The text of the suffix pcmper: the characters of all its incis in order, each preceded by the flat
    // or sharp its flag names. This record is left as it is.
    {
        StringBuilder text = new StringBuilder();
        ChordSuffix suffixChar = new ChordSuffix(fx, getVersion());
        for (boolean more = suffixChar.nextInci(pcmper, (short) -1); more; more = suffixChar.nextInci(pcmper, suffixChar.getInci()))
        {
            if ((suffixChar.flag & FLAT) != 0)
                text.append('b');
            else if ((suffixChar.flag & SHARP) != 0)
                text.append('#');
            // The TRIANGLE symbol is turned back into '^' only in font 0; in any other font the
            // value is taken as a code point, and a value outside the Unicode range, such as a
            // negative one, adds nothing.
            if (suffixChar.font == 0 && suffixChar.symbol == TRIANGLE)
                text.append('^');
            else if (Character.isValidCodePoint(suffixChar.symbol))
                text.appendCodePoint(suffixChar.symbol);
        }
        return text.toString();
    }


    void setSymbol(int codePoint)
    {
        symbol = codePoint;
    }


    void setSymbolNative(short value)
    {
        // Masking with 0xFFFF reads the short as unsigned, so a stored -1 becomes 65535 and never
        // a negative symbol.
        symbol = value & 0xFFFF;
    }


    void setXdisp(short value)
    {
        xdisp = value;
    }


    void setYdisp(short value)
    {
        ydisp = value;
    }


    short getSize()
    {
        return size;
    }


    void setSize(short value)
    {
        size = value;
    }


    void setFont(short value)
    {
        font = value;
    }


    void setEfx(short value)
    {
        efx = value;
    }


    void setFlag(short value)
    {
        flag = value;
    }
}
