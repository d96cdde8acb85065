/*
 * Holds an entry-attached expression's definition number, its text-or-shape choice and its
 * placement. The record kind comes from ED_STAFF_EXPRESSION, and the keying comes from
 * EntryDetail.
 */
package com.talvovia.finaletools;

final class StaffExpression extends EntryDetail
// An expression attached to an entry: keyed by the entry number and an instance.
{
    private short dynumber;        // the expression definition (cmper of a TextExpression)
    private boolean textObject;        // a text expression rather than a shape expression
    private short lineadd;        // vertical position
    private boolean noteBelow;        // placed below the note
    private short posadd;        // horizontal position


    StaffExpression(Pdk pfx)
    {
        // Passes the staff-expression tag so that the inherited entry detail stands for this kind
        // of record.
        super(pfx, Extag.ED_STAFF_EXPRESSION);
    }


    void setDynumber(short value)
    {
        dynumber = value;
    }


    void setTextObject(boolean on)
    {
        textObject = on;
    }


    void setLineadd(short value)
    {
        lineadd = value;
    }


    void setNoteBelow(boolean on)
    {
        noteBelow = on;
    }


    void setPosadd(short value)
    {
        posadd = value;
    }
}
