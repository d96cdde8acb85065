/*
 * Gives the repeat wing style from the settings record tagged Extag.OT_SETTINGS_71, loaded through
 * OtherNoInci; setRepeatWingStyle changes only this object's field.
 */
package com.talvovia.finaletools;

final class Settings71 extends OtherNoInci
// Document settings block 71: repeat wings.
{
    private short repeatWingStyle;        // style of repeat wings (Barlines.WingStyles)


    Settings71(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_71);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getRepeatWingStyle()
    {
        return repeatWingStyle;
    }


    void setRepeatWingStyle(short style)
    {
        repeatWingStyle = style;
    }
}
