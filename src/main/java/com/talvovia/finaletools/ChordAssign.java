/*
 * Holds the placement of one chord symbol as plain fields on an Other record of kind
 * OT_CHORD_ASSIGN; callers fill it through the setters and read it through the getters, and
 * nothing is derived between them.
 */
package com.talvovia.finaletools;

final class ChordAssign extends Other
// Where a chord symbol stands: cmper is the measure, one inci for each chord symbol in it.
{
    private short staff;        // the staff (instrument number)
    /**
     * Counted from the start of the measure, in the same unit as Entry.elapsed.
     */
    private int edus;        // position in the measure, in EDUs
    /**
     * Starts as an empty string, so a record never given a root still returns a string and not
     * null.
     */
    private String rootStep = "";        // the root's letter, A to G
    private short rootAlter;        // the root's alteration, in semitones
    private short suffix;        // the chord suffix (cmper of its ChordSuffix), 0 or less for a plain triad
    private boolean minor;        // the plain triad is minor


    ChordAssign(Pdk pfx)
    {
        super(pfx, Extag.OT_CHORD_ASSIGN);
    }


    short getStaff()
    {
        return staff;
    }


    void setStaff(short value)
    {
        staff = value;
    }


    int getEdus()
    {
        return edus;
    }


    void setEdus(int value)
    {
        edus = value;
    }


    String getRootStep()
    {
        return rootStep;
    }


    void setRootStep(String value)
    {
        rootStep = value;
    }


    short getRootAlter()
    {
        return rootAlter;
    }


    void setRootAlter(short value)
    {
        rootAlter = value;
    }


    short getSuffix()
    {
        return suffix;
    }


    void setSuffix(short value)
    {
        suffix = value;
    }


    boolean isMinor()
    {
        return minor;
    }


    void setMinor(boolean on)
    {
        minor = on;
    }
}
