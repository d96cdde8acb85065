/*
 * The score staff list; it differs from the other staff lists only in its tag.
 */
package com.talvovia.finaletools;

final class StaffListScore extends StaffList
// A staff list (score).
{
    StaffListScore(Pdk pfx)
    {
        super(pfx, Extag.OT_STAFF_LIST_SCORE);
    }
}
