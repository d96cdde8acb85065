/*
 * Gives the staff height and scaling shared by all staff systems as static values, where 0 means
 * not known. A caller should read 0 as "no shared value".
 */
package com.talvovia.finaletools;

final class StaffSystemSpec
// The staff systems of the document.
{
    private static short allEvpuStaffHeight = 0;        // staff height that all systems share, in EVPU; 0 = not known
    private static short allPercent = 0;        // scaling that all systems share, in percent; 0 = not known


    /**
     * There are no instances; the class only holds the shared statics.
     */
    private StaffSystemSpec()
    {
    }


    static short getAllEvpuStaffHeight()
    {
        return allEvpuStaffHeight;
    }


    static short getAllPercent()
    {
        return allPercent;
    }
}
