/*
 * Exposes the staff and vertical adjustment of one per-staff placement of an ending's text through
 * getters only, so its values arrive when the record is loaded.
 */
package com.talvovia.finaletools;

final class EndingRepeatTextPlacement extends Other
// The placement of an ending's text on one staff: cmper is the measure, inci counts the staves.
{
    private short instno;        // the staff
    private short y2add;        // vertical adjustment


    EndingRepeatTextPlacement(Pdk pfx)
    {
        super(pfx, Extag.OT_ENDING_REPEAT_TEXT_PLACEMENT);
    }


    short getInstno()
    {
        return instno;
    }


    short getY2add()
    {
        return y2add;
    }
}
