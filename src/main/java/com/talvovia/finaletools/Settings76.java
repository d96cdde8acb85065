/*
 * Gives the default back hook length of endings and the score's system scaling from the settings
 * record tagged Extag.OT_SETTINGS_76, loaded through OtherNoInci; both come back as stored shorts.
 */
package com.talvovia.finaletools;

final class Settings76 extends OtherNoInci
// Document settings block 76: the back hook of endings and system scaling.
{
    private short backHookLength;        // default length of an ending's back hook
    private short scoreSystemScaling;        // system scaling of the score, in percent


    Settings76(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_76);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getBackHookLength()
    {
        return backHookLength;
    }


    short getScoreSystemScaling()
    {
        return scoreSystemScaling;
    }
}
