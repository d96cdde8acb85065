/*
 * Gives the thin barline thickness from the settings record tagged Extag.OT_SETTINGS_58; unlike
 * the other settings classes here, its constructor also hands the Version to OtherNoInci.
 */
package com.talvovia.finaletools;

final class Settings58 extends OtherNoInci
// Document settings block 58: thin barlines.
{
    private short barlineThinThickness;        // thickness of a thin barline, in 1/64 EVPU


    Settings58(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_SETTINGS_58, version);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getBarlineThinThickness()
    {
        return barlineThinThickness;
    }
}
