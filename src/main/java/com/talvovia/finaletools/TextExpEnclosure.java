/*
 * Pairs a text expression's cmper with an Enclosure. getEnclosure returns the held object, so its
 * shape is set through it before the record is created.
 */
package com.talvovia.finaletools;

final class TextExpEnclosure extends OtherNoInci
// The enclosure of a text expression: cmper is the text expression.
{
    private Enclosure enclosure = new Enclosure();


    TextExpEnclosure(Pdk pfx)
    {
        super(pfx, Extag.OT_TEXT_EXP_ENCLOSURE);
    }


    Enclosure getEnclosure()
    {
        return enclosure;
    }
}
