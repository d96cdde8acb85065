/*
 * Gives the ending bracket height from the settings record tagged Extag.OT_SETTINGS_05, loaded
 * through OtherNoInci; the getter returns the stored short as it is.
 */
package com.talvovia.finaletools;

final class Settings05 extends OtherNoInci
// Document settings block 05: the height of ending brackets.
{
    private short endingBracketHeight;        // default height of an ending bracket


    Settings05(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_05);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getEndingBracketHeight()
    {
        return endingBracketHeight;
    }
}
