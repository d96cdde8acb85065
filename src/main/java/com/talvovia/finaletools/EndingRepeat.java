/*
 * Holds one ending record: the passes on which it plays, how it jumps, where its text and bracket
 * sit and where it stops. The pass numbers live in a growable array read and written by index,
 * beside a separate count, and getComputedNextEnd turns the stored relative end into an absolute
 * measure.
 */
package com.talvovia.finaletools;

import java.util.Arrays;

final class EndingRepeat extends OtherNoInci
// An ending (volta) that starts at a measure: cmper is the measure.
{
    private short numTotalPasses;        // number of pass numbers in multiTotalPasses
    /**
     * Starts empty, so a read before any write returns 0 through getMultiTotalPasses.
     */
    private short[] multiTotalPasses = new short[0];        // the passes on which the ending is played
    private boolean multActuate;        // the ending is played on more than one pass
    private boolean jumpOnActu;        // jump when actuated
    private boolean jumpRelative;        // the jump target is relative to this measure
    private short repeatAction;        // what the repeat does (0 or 1)
    private short textPos;        // position of the ending's text
    private short textLine;        // line of the ending's text
    private boolean indivPlac;        // placed per staff (EndingRepeatPlacement records)
    private short nextEnd;        // measures from this one to the measure after the ending; 0 = none
    private short line;        // adjustment of the front hook
    private short line2;        // vertical offset of the bracket
    private short endLine;        // adjustment of the back hook
    private short pos2;        // horizontal offset of the end
    private boolean topStaffOnly;        // shown on the top staff only
    private short staffList;        // staff list that shows it; 0 = none


    EndingRepeat(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_ENDING_REPEAT, version);
    }


    short getNumTotalPasses()
    {
        return numTotalPasses;
    }


    void setNumTotalPasses(short value)
    {
        numTotalPasses = value;
    }


    short getMultiTotalPasses(int index)
    // the pass number at the index; 0 where none is stored
    {
        // An index that is negative or past the array reads as 0, so a caller may loop up to
        // numTotalPasses even when fewer passes were stored.
        if (index < 0 || index >= multiTotalPasses.length)
            return 0;
        return multiTotalPasses[index];
    }


    void setMultiTotalPasses(int index, short pass)
    {
        // Writing past the end grows the array to index + 1 and fills any gap with 0; e.g. on an
        // empty array, writing index 2 gives {0, 0, pass}. The index must not be negative.
        if (index >= multiTotalPasses.length)
            multiTotalPasses = Arrays.copyOf(multiTotalPasses, index + 1);
        multiTotalPasses[index] = pass;
    }


    void setMultActuate(boolean on)
    {
        multActuate = on;
    }


    void setJumpOnActu(boolean on)
    {
        jumpOnActu = on;
    }


    void setJumpRelative(boolean on)
    {
        jumpRelative = on;
    }


    void setRepeatAction(short value)
    {
        repeatAction = value;
    }


    void setTextPos(short value)
    {
        textPos = value;
    }


    void setTextLine(short value)
    {
        textLine = value;
    }


    boolean isIndivPlac()
    {
        return indivPlac;
    }


    void setIndivPlac(boolean on)
    {
        indivPlac = on;
    }


    short getNextEnd()
    {
        return nextEnd;
    }


    void setNextEnd(short value)
    {
        nextEnd = value;
    }


    short getComputedNextEnd()
    // The measure after the ending's last one, or 0 when the ending closes in its own measure.
    {
        // A zero or negative nextEnd names no later measure; e.g. an ending at measure 5 with
        // nextEnd 2 gives measure 7.
        if (nextEnd <= 0)
            return 0;
        return (short) (getCmper() + nextEnd);
    }


    short getLine()
    {
        return line;
    }


    short getLine2()
    {
        return line2;
    }


    short getEndLine()
    {
        return endLine;
    }


    short getPos2()
    {
        return pos2;
    }


    boolean isTopStaffOnly()
    {
        return topStaffOnly;
    }


    short getStaffList()
    {
        return staffList;
    }
}
