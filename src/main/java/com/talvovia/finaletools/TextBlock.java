/*
 * Links a text block id to the raw text that holds its words, storing that text's number and kind.
 */
package com.talvovia.finaletools;

final class TextBlock extends OtherNoInci
// A block of text: cmper is its id (TextExpression.getTextIDKey); it names the raw text that holds the text.
{
    private short textID;        // number of the raw text
    /**
     * Stays TX_TEXT_BLOCK until setText names another kind; text expressions set
     * TX_TEXT_EXPRESSION.
     */
    private Extag textTag = Extag.TX_TEXT_BLOCK;        // kind of the raw text


    TextBlock(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_TEXT_BLOCK, version);
    }


    short getTextID()
    {
        return textID;
    }


    Extag getTextTag()
    {
        return textTag;
    }


    void setText(short ptextID, Extag ptextTag)
    // names the raw text that holds the text
    {
        // Both are set together so that the number and the kind always name the same raw text.
        textID = ptextID;
        textTag = ptextTag;
    }
}
