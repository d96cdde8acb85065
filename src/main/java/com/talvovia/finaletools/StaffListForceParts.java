/*
 * The forced-parts staff list; it differs from the other staff lists only in its tag.
 */
package com.talvovia.finaletools;

final class StaffListForceParts extends StaffList
// A staff list (parts, forced).
{
    StaffListForceParts(Pdk pfx)
    {
        super(pfx, Extag.OT_STAFF_LIST_FORCE_PARTS);
    }
}
