/*
 * Gives the score's page scaling and page size from the settings record tagged
 * Extag.OT_SETTINGS_39, loaded through OtherNoInci; the width and height are held as int, the
 * scaling as short.
 */
package com.talvovia.finaletools;

final class Settings39 extends OtherNoInci
// Document settings block 39: page size and scaling.
{
    private short scorePageScaling;        // page scaling of the score, in percent
    private int pageWidth;        // page size, in EVPU
    private int pageHeight;


    Settings39(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_39);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    short getScorePageScaling()
    {
        return scorePageScaling;
    }


    int getPageWidth()
    {
        return pageWidth;
    }


    int getPageHeight()
    {
        return pageHeight;
    }
}
