/*
 * Exposes the staff and two vertical adjustments of one per-staff ending placement through getters
 * only, so its values arrive when the record is loaded.
 */
package com.talvovia.finaletools;

final class EndingRepeatPlacement extends Other
// The placement of an ending on one staff: cmper is the measure, inci counts the staves.
{
    private short instno;        // the staff
    private short y1add;        // adjustment of the front hook
    private short y2add;        // vertical adjustment of the bracket


    EndingRepeatPlacement(Pdk pfx)
    {
        super(pfx, Extag.OT_ENDING_REPEAT_PLACEMENT);
    }


    short getInstno()
    {
        return instno;
    }


    short getY1add()
    {
        return y1add;
    }


    short getY2add()
    {
        return y2add;
    }
}
