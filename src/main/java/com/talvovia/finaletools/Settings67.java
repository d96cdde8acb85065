/*
 * Gives the spacing of double and final barlines and the heavy barline thickness from the settings
 * record tagged Extag.OT_SETTINGS_67, loaded through OtherNoInci; the getters return the stored
 * shorts as they are, with no unit conversion.
 */
package com.talvovia.finaletools;

final class Settings67 extends OtherNoInci
// Document settings block 67: heavy, double and final barlines.
{
    private short barlineFinalSpace;        // space between the lines of a final barline
    private short barlineHeavyThickness;        // thickness of a heavy barline, in 1/64 EVPU
    private short barlineDblSpace;        // space between the lines of a double barline


    Settings67(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_67);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getBarlineFinalSpace()
    {
        return barlineFinalSpace;
    }


    short getBarlineHeavyThickness()
    {
        return barlineHeavyThickness;
    }


    short getBarlineDblSpace()
    {
        return barlineDblSpace;
    }
}
