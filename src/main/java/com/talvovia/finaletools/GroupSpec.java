/*
 * Holds one staff group record of the document and compares groups by what they would write as a
 * MusicXML part-group. setDocument gives it the document being written. The getters expose the
 * group's keys, its staff range and its first measure.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Document;

final class GroupSpec extends Other
// A staff group: cmper (cmper1) is 0 for the score's groups and a part's id for that part's groups;
// inci (cmper2) is the group's id.
{
    private short startInst;        // first staff of the group
    private short endInst;        // last staff of the group
    private short startMeas;        // first measure of the group
    private short bracket;        // style of the group's bracket (part-group symbol)
    private short barline;        // how barlines are drawn through the group (part-group barline)
    private short fullNameID;        // raw text of the group's name; 0 = none
    private short abbrvNameID;        // raw text of the group's abbreviated name; 0 = none

    private Document doc;        // the MusicXML document being written


    GroupSpec(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_GROUP_SPEC, version);
    }


    void setDocument(Document pdoc)
    {
        doc = pdoc;
    }


    /**
     * The cmper1 and cmper2 getters return the record's cmper and inci, as the class comment maps
     * them.
     */
    short getCmper1()
    {
        return getCmper();
    }


    short getCmper2()
    {
        return getInci();
    }


    short getStartInst()
    {
        return startInst;
    }


    short getEndInst()
    {
        return endInst;
    }


    short getStartMeas()
    {
        return startMeas;
    }


    boolean sameForXml(GroupSpec other)
    // True when both groups give the same MusicXML part-group: the same first and last staff, bracket,
    // barlines and names.
    {
        // startMeas takes no part in the comparison, so two groups that differ only in their first
        // measure count as the same part-group; a null other gives false.
        return other != null
            && startInst == other.startInst
            && endInst == other.endInst
            && bracket == other.bracket
            && barline == other.barline
            && fullNameID == other.fullNameID
            && abbrvNameID == other.abbrvNameID;
    }
}
