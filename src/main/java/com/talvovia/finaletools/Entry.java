/*
 * Holds one entry's plain fields and hands storage to the Pdk: create makes a new entry, save
 * writes this one back, and next loads into this object the entry after a given number.
 */
package com.talvovia.finaletools;

final class Entry
// A note or rest entry. The host keeps entries per staff and measure; this is their plainest form: the number, the
// staff and measure, the elapsed position and own duration in EDUs, and whether it is a rest (the host's pitch model
// is not rebuilt).
{
    private int entnum;        // entry number
    private short staff;        // the staff (instrument number)
    private short measure;        // the measure (cmper of its MeasureSpec)
    /**
     * elapsed plus elldur gives where the entry ends, e.g. an entry at 1024 lasting 512 ends at
     * 1536 EDUs.
     */
    private int elapsed;        // position in the measure, in EDUs
    private int elldur;        // duration in EDUs
    private boolean rest;        // a rest rather than a note
    private boolean staffExprDetail;        // the entry has a StaffExpression

    private final Pdk fx;


    Entry(Pdk pfx)
    {
        fx = pfx;
    }


    int getEntnum()
    {
        return entnum;
    }


    short getStaff()
    {
        return staff;
    }


    void setStaff(short value)
    {
        staff = value;
    }


    short getMeasure()
    {
        return measure;
    }


    void setMeasure(short value)
    {
        measure = value;
    }


    int getElapsed()
    {
        return elapsed;
    }


    void setElapsed(int value)
    {
        elapsed = value;
    }


    int getElldur()
    {
        return elldur;
    }


    void setElldur(int value)
    {
        elldur = value;
    }


    boolean isRest()
    {
        return rest;
    }


    void setRest(boolean on)
    {
        rest = on;
    }


    void setStaffExprDetail(boolean on)
    {
        staffExprDetail = on;
    }


    /* package */ boolean create(int pentnum)
    // no loading is done; an entnum of -1 takes the next free one
    {
        return fx.createEntry(this, pentnum);
    }


    /* package */ boolean save()
    {
        return fx.saveEntry(this);
    }


    /* package */ boolean next(int pentnum)
    // Loads the entry with the next greater number.
    {
        // Passing this object's own entnum moves it to the following entry, so repeated calls walk
        // the entries in number order.
        return fx.loadEntry(this, pentnum, 1);
    }
}
