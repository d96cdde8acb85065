/*
 * Holds one measure record: its barline and repeat bits, flags for forward and backward repeats,
 * an ending, a rest break and dynamics. It also holds the MusicXML barline style chosen for the
 * measure, which starts empty. The record is keyed by measure number only, with no inci.
 */
package com.talvovia.finaletools;

final class MeasureSpec extends OtherNoInci
// The measure record: cmper is the measure number.
{
    private short barlineBits;
    private short reptBits;
    private boolean forRepBar;
    private boolean backRepBar;
    private boolean barEnding;
    private boolean breakRest;
    private boolean dynam;
    /**
     * Kept apart from barlineBits: setting either one never changes the other.
     */
    private String xmlBarline = "";


    MeasureSpec(Pdk pdk, Version version)
    {
        super(pdk, Extag.OT_MEASURE_SPEC, version);
    }


    short getBarlineBits()
    {
        return barlineBits;
    }


    void setBarlineBits(short v)
    {
        barlineBits = v;
    }


    short getReptBits()
    {
        return reptBits;
    }


    void setReptBits(short v)
    {
        reptBits = v;
    }


    boolean isForRepBar()
    {
        return forRepBar;
    }


    void setForRepBar(boolean on)
    {
        forRepBar = on;
    }


    boolean isBackRepBar()
    {
        return backRepBar;
    }


    void setBackRepBar(boolean on)
    {
        backRepBar = on;
    }


    boolean isBarEnding()
    {
        return barEnding;
    }


    void setBarEnding(boolean on)
    {
        barEnding = on;
    }


    void setBreakRest(boolean on)
    {
        breakRest = on;
    }


    void setDynam(boolean on)
    {
        dynam = on;
    }


    String getXmlBarline()
    {
        return xmlBarline;
    }


    void setXmlBarline(String style)
    {
        xmlBarline = style;
    }
}
