/*
 * Holds the control-point offsets of one smart-shape end and a flag word. Bit 0 of the flag
 * switches the adjustment on, and bits 8 and 9 carry the direction context; each setter leaves the
 * other bits alone.
 */
package com.talvovia.finaletools;

final class SsCtlPtAdj
// The adjustment of a smart shape's control points (a part of a SmartShape). Whether it is on and its
// direction context are bits of the flag, so copying the flag copies them.
{
    private short flag;        // ON and the direction context (DIR_CONTEXT)
    private short x1offset;        // offset of the first control point
    private short y1offset;
    private short x2offset;        // offset of the second control point
    private short y2offset;

    private static final short ON = 0x0001;
    private static final short DIR_CONTEXT = 0x0300;        // 512 = over, 256 = under


    boolean isOn()
    {
        return (flag & ON) != 0;
    }


    void setOn(boolean on)
    {
        // Only bit 0 changes: a flag of 0x0200 with setOn(true) becomes 0x0201, and the context is
        // kept.
        flag = (short) (on ? flag | ON : flag & ~ON);
    }


    short getFlag()
    {
        return flag;
    }


    void setFlag(short value)
    {
        // Replaces every bit, ON and the context included.
        flag = value;
    }


    void setDirContext(short context)
    {
        // Clears both context bits and takes only those two bits from the argument. For example,
        // flag 0x0201 with context 0x0100 gives 0x0101, and ON survives.
        flag = (short) (flag & ~DIR_CONTEXT | context & DIR_CONTEXT);
    }


    void setX1offset(short value)
    {
        x1offset = value;
    }


    void setX2offset(short value)
    {
        x2offset = value;
    }


    void setY1offset(short value)
    {
        y1offset = value;
    }


    void setY2offset(short value)
    {
        y2offset = value;
    }
}
