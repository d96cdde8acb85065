package com.talvovia.finaletools;

import java.util.ArrayList;

import org.w3c.dom.Document;

final class OutputGroups

{
    OutputGroups(Pdk pfx, Version version, Document pdoc, short instruments)
    // this class keeps track of the groups that begin at each slot and the
    // measure where they start, so that later functions can quickly handle groups.
    {
        this.fx = pfx;
        this.version = version;
        this.doc = pdoc;
        this.instruments = instruments;
        int slot;

        // all groups are placed in a generic array
        globalGroups = new ArrayList<GroupSpec>();

        // initialize measure number lookup array for each instrument;
        // if a value is zero, no group starts at that instrument;
        // if a value is non-zero, there is a group that begins at that measure

        firstMeas = new short[instruments+1];

        // list of pointers to where groups start

        groupsPerStartSlot = new ArrayList<ArrayList<GroupSpec>>(instruments+1);
        for (slot = 0; slot <= instruments; slot++)
            groupsPerStartSlot.add(new ArrayList<GroupSpec>());
    }


    private int duplicateFound(GroupSpec g, int slot)
    // search all previous groups for this slot to see whether we already have one that matches
    // for XML output.  If the return value is zero or positive, there is a duplicate at that
    // index in the slot; otherwise, we have no matches.
    {
        try
        {
            if ((slot < 0)  ||  (slot > instruments))
                return -1;      // bad slot number

            if (groupsPerStartSlot.get(slot).isEmpty())
                return -1;          // no groups yet there, easy case

            for (int index = 0, max = groupsPerStartSlot.get(slot).size();  index < max;  index++)
            {
                if (g.sameForXml(groupsPerStartSlot.get(slot).get(index)))
                    return index;
            }
            return -1;      // no match
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, messages[3]);
        }
    }


    void initialize()
    // Builds the list of GroupSpecs, stopping at the first group whose cmper1 is positive.
    {
        try
        {
            boolean more = true;
            short pcmper1 = 0;
            short pcmper2 = 0;
            int slot, startslot, endslot;
            boolean slotsCompatible;

            while (more)
            {
                GroupSpec g = new GroupSpec(fx, version);
                g.setDocument(doc);
                more = g.next(pcmper1, pcmper2);

                // boundary checking
                if (more)
                {
                    pcmper1 = g.getCmper1();
                    pcmper2 = g.getCmper2();
                    if (pcmper1 > 0)
                        more = false;
                }

                if (more)
                {
                    // before Finale 2011, every group is kept as it is
                    if (version.LT(Version.FIN_2011))
                    {
                        globalGroups.add(g);
                        continue;
                    }

                    startslot = fx.instToSlot(g.getStartInst());
                    endslot = fx.instToSlot(g.getEndInst());

                    if (startslot < 1)
                        startslot = 1;
                    if (endslot > instruments)
                        endslot = instruments;

                    if (g.getStartMeas() == 1)
                    {
                        int dup = duplicateFound(g, startslot);
                        if (dup < 0)
                        {
                            globalGroups.add(g);
                            groupsPerStartSlot.get(startslot).add(g);

                            // mark all these slots as having a group from the first measure
                            for (slot = startslot;  slot <= endslot;  slot++)
                                firstMeas[slot] = 1;
                        }
                        else
                        {
                            // a matching group already starts at this slot, so replace it
                            GroupSpec duplicate = groupsPerStartSlot.get(startslot).get(dup);

                            int duplicateIndex = -1;
                            for (int index = 0, max = globalGroups.size();  index < max;  index++)
                            {
                                GroupSpec gy = globalGroups.get(index);
                                if ((gy.getCmper1() == duplicate.getCmper1())  &&  (gy.getCmper2() == duplicate.getCmper2()))
                                {
                                    duplicateIndex = index;
                                    break;
                                }
                            }

                            // the group is replaced everywhere it shows up
                            groupsPerStartSlot.get(startslot).set(dup, g);

                            if (duplicateIndex >= 0)
                            {
                                globalGroups.set(duplicateIndex, g);
                            }
                        }
                    }
                    else
                    {
                        // strict rule: every covered slot must be unused or start at the same measure
                        slotsCompatible = true;
                        for (slot = startslot;  slot <= endslot;  slot++)
                        {
                            if (firstMeas[slot] != 0)
                            {
                                if (firstMeas[slot] != g.getStartMeas())
                                {
                                    slotsCompatible = false;
                                    break;
                                }
                            }
                        }

                        if (slotsCompatible  &&  (duplicateFound(g, startslot) < 0))
                        {
                            globalGroups.add(g);
                            groupsPerStartSlot.get(startslot).add(g);

                            // we know all these measure should be set to the same value.
                            for (slot = startslot;  slot <= endslot;  slot++)
                                firstMeas[slot] = g.getStartMeas();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, messages[1]);
        }
    }


    int getCount()
    {
        try
        {
            if (globalGroups == null)
                return 0;
            else
                return globalGroups.size();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, messages[0]);
        }
    }


    GroupSpec getGroup(int index)
    {
        try
        {
            if (globalGroups == null)
                return null;

            if ((index < 0)  ||  (index >= globalGroups.size()))
                return null;        // bad range

            return globalGroups.get(index);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, messages[2]);
        }

    }


    private final Pdk fx;
    private final Version version;
    private final Document doc;
    private final short instruments;
    private final short[] firstMeas;
    private final ArrayList<ArrayList<GroupSpec>> groupsPerStartSlot;
    private final ArrayList<GroupSpec> globalGroups;

    private static final String[] messages =
    {
        "",
        "",
        "",
        ""
    };
}
