/*
 * Gives the default line width and the dash, space and hook lengths for smart shapes. load() asks
 * for the single block at cmper 0, and the getters return the fields, which start at the defaults.
 */
package com.talvovia.finaletools;

final class SmartShapeSettings extends OtherNoInci
// The document's default smart-shape lines. The document keeps one block of these settings, at cmper 0.
{
    // when the document has none: lines of one EVPU, dashes and spaces of 18 EVPU, hooks of 12 EVPU
    private short lineWidth = 64;        // in EFIX (1/64 EVPU)
    /**
     * Dash, space and hook are whole EVPU held in an int, unlike the width.
     */
    private int dashLength = 18;        // in EVPU
    private int dashSpace = 18;
    private int hookLength = 12;


    SmartShapeSettings(Pdk pfx)
    {
        super(pfx, Extag.OT_SMART_SHAPE_SETTINGS);
    }


    boolean load()
    {
        return load((short) 0);
    }


    short getLineWidth()
    {
        return lineWidth;
    }


    int getDashLength()
    {
        return dashLength;
    }


    int getDashSpace()
    {
        return dashSpace;
    }


    int getHookLength()
    {
        return hookLength;
    }
}
