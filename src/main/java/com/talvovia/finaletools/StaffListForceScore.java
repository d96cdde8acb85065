/*
 * The forced-score staff list; it differs from the other staff lists only in its tag.
 */
package com.talvovia.finaletools;

final class StaffListForceScore extends StaffList
// A staff list (score, forced).
{
    StaffListForceScore(Pdk pfx)
    {
        super(pfx, Extag.OT_STAFF_LIST_FORCE_SCORE);
    }
}
