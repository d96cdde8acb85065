/*
 * Stores one end point of a smart shape as a staff, a measure and a position value, with plain
 * getters and setters.
 */
package com.talvovia.finaletools;

final class SsEndPt
// Where a smart shape starts or ends (a part of an SsTermSeg).
{
    private short inst;        // staff
    private short meas;        // measure
    /**
     * Nothing here records whether the value is an EDU position or an entry number, so the caller
     * must know which one it holds.
     */
    private int eduOrEntry;        // position in the measure in EDUs, or the entry number


    short getInst()
    {
        return inst;
    }


    void setInst(short value)
    {
        inst = value;
    }


    short getMeas()
    {
        return meas;
    }


    void setMeas(short value)
    {
        meas = value;
    }


    int getEduOrEntry()
    {
        return eduOrEntry;
    }


    void setEduOrEntry(int value)
    {
        eduOrEntry = value;
    }
}
