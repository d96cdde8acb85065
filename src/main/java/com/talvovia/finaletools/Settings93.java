/*
 * Gives the score's staff height from the settings record tagged Extag.OT_SETTINGS_93, loaded
 * through OtherNoInci, as the stored short.
 */
package com.talvovia.finaletools;

final class Settings93 extends OtherNoInci
// Document settings block 93: staff height.
{
    private short scoreEvpuStaffHeight;        // staff height of the score, in EVPU


    Settings93(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_93);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getScoreEvpuStaffHeight()
    {
        return scoreEvpuStaffHeight;
    }
}
