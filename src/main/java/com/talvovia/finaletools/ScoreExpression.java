/*
 * Holds the fields of one expression record. Whoever builds an expression sets them one by one
 * through the setters, and part of them are read back through the getters. The Other base is
 * constructed with the OT_SCORE_EXPRESSION tag and the given version. Some fields apply only
 * before a version, as their comments note, so which ones a caller sets depends on the document's
 * version. Placement takes two horizontal offsets: one in EDUs within the measure's time and one
 * in EVPU.
 */
package com.talvovia.finaletools;

final class ScoreExpression extends Other
// An expression attached to a measure: cmper is the measure, inci the instance in it.
{
    private short dynumber;        // the expression definition (cmper of a TextExpression)
    private boolean shapeObject;        // a shape expression rather than a text expression
    private boolean listInst;        // assigned through a staff list
    private short staffAssign;        // the staff it is assigned to
    private short listNum;        // staff or staff list it is assigned to (before FIN_2K8)
    private boolean playbackAtMeaspos;        // playback starts at its position in the measure
    private int horzEduOff;        // horizontal offset in EDUs
    private short horzEvpuOff;        // horizontal offset in EVPU
    private short vertOff;        // vertical offset
    private short posadd;        // horizontal position (before FIN_2K9)
    private short lineadd;        // vertical position (before FIN_2K9)
    private short rehearsalMarkOffset;        // offset of an automatic rehearsal mark


    ScoreExpression(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_SCORE_EXPRESSION, version);
    }


    short getRehearsalMarkOffset()
    {
        return rehearsalMarkOffset;
    }


    short getDynumber()
    {
        return dynumber;
    }


    boolean isShapeObject()
    {
        return shapeObject;
    }


    short getStaffAssign()
    {
        return staffAssign;
    }


    short getListNum()
    {
        return listNum;
    }


    int getHorzEduOff()
    {
        return horzEduOff;
    }


    void setDynumber(short value)
    {
        dynumber = value;
    }


    void setShapeObject(boolean on)
    {
        shapeObject = on;
    }


    void setListInst(boolean on)
    {
        listInst = on;
    }


    void setStaffAssign(short inst)
    {
        staffAssign = inst;
    }


    void setListNum(short value)
    {
        listNum = value;
    }


    void setPlaybackAtMeaspos(boolean on)
    {
        playbackAtMeaspos = on;
    }


    void setHorzEduOff(int value)
    {
        horzEduOff = value;
    }


    void setHorzEvpuOff(short value)
    {
        horzEvpuOff = value;
    }


    void setVertOff(short value)
    {
        vertOff = value;
    }


    void setPosadd(short value)
    {
        posadd = value;
    }


    void setLineadd(short value)
    {
        lineadd = value;
    }
}
