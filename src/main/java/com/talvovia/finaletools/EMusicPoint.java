/*
 * Mutable holder for a position made of a list index, a slot, a measure and a duration position.
 * equals and hashCode both cover all four fields, and clear zeroes them all.
 */
package com.talvovia.finaletools;

public final class EMusicPoint
{
    private short iuList = 0;
    private short iuSlot = 0;
    private short meas = 0;
    private int duraPos = 0;

    public short getIuList()
    {
        return iuList;
    }

    public void setIuList(short iuList)
    {
        this.iuList = iuList;
    }

    public short getIuSlot()
    {
        return iuSlot;
    }

    public void setIuSlot(short iuSlot)
    {
        this.iuSlot = iuSlot;
    }

    public short getMeas()
    {
        return meas;
    }

    public void setMeas(short meas)
    {
        this.meas = meas;
    }

    public int getDuraPos()
    {
        return duraPos;
    }

    public void setDuraPos(int duraPos)
    {
        this.duraPos = duraPos;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // The getClass comparison means only another EMusicPoint can compare equal.
        if (o == null || getClass() != o.getClass())
            return false;

        EMusicPoint that = (EMusicPoint)o;

        if (duraPos != that.duraPos)
            return false;
        if (iuList != that.iuList)
            return false;
        if (iuSlot != that.iuSlot)
            return false;
        if (meas != that.meas)
            return false;

        return true;
    }

    public int hashCode()
    {
        // Folds the four fields with multiplier 31 in declaration order, matching the fields
        // equals compares.
        int result = iuList;
        result = 31 * result + iuSlot;
        result = 31 * result + meas;
        result = 31 * result + duraPos;
        return result;
    }

    /**
     * hashCode depends on every field, so clearing or setting a point while it is a key in a
     * hash-based collection leaves it filed under its old hash.
     */
    public void clear()
    {
        iuList = 0;
        iuSlot = 0;
        meas = 0;
        duraPos = 0;
    }
}
