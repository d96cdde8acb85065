package com.talvovia.finaletools;

final class Entry
// A note or rest entry.
{
    private int entnum;        // entry number
    private int elldur;        // duration in EDUs
    private boolean staffExprDetail;        // the entry has a StaffExpression


    int getEntnum()
    {
        return entnum;
    }


    int getElldur()
    {
        return elldur;
    }


    void setStaffExprDetail(boolean on)
    {
        staffExprDetail = on;
    }
}
