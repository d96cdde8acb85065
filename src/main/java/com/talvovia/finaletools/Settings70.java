/*
 * Gives the back-to-back repeat style from the settings record tagged Extag.OT_SETTINGS_70, loaded
 * through OtherNoInci; setRepeatBackToBackStyle changes only this object's field.
 */
package com.talvovia.finaletools;

final class Settings70 extends OtherNoInci
// Document settings block 70: back-to-back repeats.
{
    private short repeatBackToBackStyle;        // style of back-to-back repeats (Barlines.BackToBackStyle)


    Settings70(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_70);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getRepeatBackToBackStyle()
    {
        return repeatBackToBackStyle;
    }


    void setRepeatBackToBackStyle(short style)
    {
        repeatBackToBackStyle = style;
    }
}
