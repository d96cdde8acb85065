/*
 * Holds one item attached to a measure as read-only data: its record kind, its id and whether it
 * ends a smart shape, with the nested Tags giving the kind values to compare getTagValue against.
 */
package com.talvovia.finaletools;

final class Attachment
// An item attached to a measure, as the host's layout reports it (see MeasureMetrics).
{
    private int tagValue;        // kind of the item: the value of its record's Extag (see Tags)
    private short id;        // the item: the inci of a ScoreExpression, the cmper of a SmartShape
    private boolean stopShape;        // the end point of a smart shape


    interface Tags
    {
        int EXPRESSION = Extag.OT_SCORE_EXPRESSION.getValue();
        int SMART_SHAPE = Extag.OT_SMART_SHAPE.getValue();
    }


    int getTagValue()
    {
        return tagValue;
    }


    short getId()
    {
        return id;
    }


    boolean isStopShape()
    {
        return stopShape;
    }
}
