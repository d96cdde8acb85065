/*
 * Holds the fields of one backward repeat record, bound to the OT_BACKWARD_REPEAT kind, while
 * loading, saving and the cmper come from OtherNoInci. Most fields are written only through
 * setters; actuate, repUntilAct, topStaffOnly and staffList are the ones that can be read back
 * here.
 */
package com.talvovia.finaletools;

final class BackwardRepeat extends OtherNoInci
// A backward repeat bar at the end of a measure: cmper is the measure.
{
    private boolean indivPlac;        // placed per staff
    private short target;        // measure jumped to (relative when jumpRelative)
    private boolean jumpRelative;        // the target is relative to this measure
    private short repeatAction;        // what the repeat does
    private short actuate;        // number of passes that actuate the repeat
    private boolean jumpAlways;        // always jump (closes an ending)
    private boolean repUntilAct;        // repeat until actuated
    private boolean topStaffOnly;        // shown on the top staff only
    private short staffList;        // staff list that shows it; 0 = none


    /**
     * The record kind is fixed here, and the caller's version is passed on to OtherNoInci with it.
     */
    BackwardRepeat(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_BACKWARD_REPEAT, version);
    }


    void setIndivPlac(boolean on)
    {
        indivPlac = on;
    }


    void setTarget(short value)
    {
        target = value;
    }


    void setJumpRelative(boolean on)
    {
        jumpRelative = on;
    }


    void setRepeatAction(short value)
    {
        repeatAction = value;
    }


    short getActuate()
    {
        return actuate;
    }


    void setActuate(short value)
    {
        actuate = value;
    }


    void setJumpAlways(boolean on)
    {
        jumpAlways = on;
    }


    boolean isRepUntilAct()
    {
        return repUntilAct;
    }


    void setRepUntilAct(boolean on)
    {
        repUntilAct = on;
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
