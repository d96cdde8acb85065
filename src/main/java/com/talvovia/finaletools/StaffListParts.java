/*
 * The parts staff list; it differs from the other staff lists only in its tag.
 */
package com.talvovia.finaletools;

final class StaffListParts extends StaffList
// A staff list (parts).
{
    StaffListParts(Pdk pfx)
    {
        super(pfx, Extag.OT_STAFF_LIST_PARTS);
    }
}
