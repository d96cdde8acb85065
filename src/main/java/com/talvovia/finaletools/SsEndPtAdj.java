/*
 * Stores whether an end point's adjustment applies, along with its x and y offsets, with plain
 * getters and setters.
 */
package com.talvovia.finaletools;

final class SsEndPtAdj
// The adjustment of a smart shape's end point (a part of an SsTermSeg).
{
    /**
     * This is a field of its own, unlike in SsCtlPtAdj, where "on" is a bit of the flag.
     */
    private boolean on;        // the adjustment applies
    private short xoffset;        // horizontal offset, in EVPU
    private short yoffset;        // vertical offset, in EVPU


    boolean isOn()
    {
        return on;
    }


    void setOn(boolean pon)
    {
        on = pon;
    }


    short getXoffset()
    {
        return xoffset;
    }


    void setXoffset(short value)
    {
        xoffset = value;
    }


    short getYoffset()
    {
        return yoffset;
    }


    void setYoffset(short value)
    {
        yoffset = value;
    }
}
