/*
 * Gathers the staves of one numbered staff list that fall within a range, walking the list's incis
 * through the inherited calls. The four list kinds differ only in their tag.
 */
package com.talvovia.finaletools;

import java.util.HashSet;
import java.util.Set;

abstract class StaffList extends Other
// Base class for the staff lists: cmper is the list, one inci for each staff in it.
{
    private short inst;        // the staff


    StaffList(Pdk pfx, Extag pextag)
    {
        super(pfx, pextag);
    }


    Set<Short> getInstSet(short list, short topInst, short lastInst)
    // The staves of the list that lie within topInst..lastInst; empty when the list has none.
    {
        Set<Short> result = new HashSet<Short>();
        // Inci -1 starts the walk before the first inci, and each step passes the current inci.
        // The walk ends when nextInci returns false; inst is read after each step.
        for (boolean more = nextInci(list, (short) -1); more; more = nextInci(list, getInci()))
        {
            // Both bounds are inclusive: with 2..4, staves 2, 3 and 4 are kept. If topInst is
            // greater than lastInst nothing is kept, and repeated staves fold into one.
            if (inst >= topInst && inst <= lastInst)
                result.add(inst);
        }
        return result;
    }
}
