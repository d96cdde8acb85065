/*
 * Gives the default front hook length of endings from the settings record tagged
 * Extag.OT_SETTINGS_72, loaded through OtherNoInci, as the stored short.
 */
package com.talvovia.finaletools;

final class Settings72 extends OtherNoInci
// Document settings block 72: the front hook of endings.
{
    private short frontHookLength;        // default length of an ending's front hook


    Settings72(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_72);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getFrontHookLength()
    {
        return frontHookLength;
    }
}
