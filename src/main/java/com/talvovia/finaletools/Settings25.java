/*
 * Gives the defaults of a new multimeasure rest from the settings record tagged
 * Extag.OT_SETTINGS_25, loaded through OtherNoInci. The class only reads: it has ten short fields
 * and a getter for each, and no setters, so nothing here changes the values once they are held.
 */
package com.talvovia.finaletools;

final class Settings25 extends OtherNoInci
// Document settings block 25: the defaults of a new multimeasure rest (see MultimeasureRest).
{
    private short measureWidth;        // width of the rest measure
    private short vertNumberAdjust;        // vertical adjustment of the number
    private short shape;        // shape of the rest
    private short startNumbering;        // number of measures from which the rest is numbered
    private short symbolMeasures;        // symbols are used up to this number of measures
    private short spaceBetween;        // space between the symbols
    private short horizNumberAdjust;        // horizontal adjustment of the number
    private short adjustStartPoint;        // adjustment of the start point
    private short adjustEndPoint;        // adjustment of the end point
    private short flag;        // flag bits, as in MultimeasureRest


    Settings25(Pdk pfx)
    {
        super(pfx, Extag.OT_SETTINGS_25);
    }


    boolean load()
    // The document keeps one block of these settings, at cmper 0.
    {
        return load((short) 0);
    }


    /**
     * The getters hand out the raw shorts; converting them to any unit is the caller's task.
     */
    short getMeasureWidth()
    {
        return measureWidth;
    }


    short getVertNumberAdjust()
    {
        return vertNumberAdjust;
    }


    short getShape()
    {
        return shape;
    }


    short getStartNumbering()
    {
        return startNumbering;
    }


    short getSymbolMeasures()
    {
        return symbolMeasures;
    }


    short getSpaceBetween()
    {
        return spaceBetween;
    }


    short getHorizNumberAdjust()
    {
        return horizNumberAdjust;
    }


    short getAdjustStartPoint()
    {
        return adjustStartPoint;
    }


    short getAdjustEndPoint()
    {
        return adjustEndPoint;
    }


    short getFlag()
    {
        return flag;
    }
}
