/*
 * Holds an ending's text on an OtherString record of kind OT_ENDING_REPEAT_TEXT; the text starts
 * as an empty string.
 */
package com.talvovia.finaletools;

final class EndingRepeatText extends OtherString
// The text of an ending, where it is not the list of its pass numbers: cmper is the measure.
{
    private String text = "";


    EndingRepeatText(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_ENDING_REPEAT_TEXT, version);
    }


    String getText()
    {
        return text;
    }


    void setText(String ptext)
    {
        text = ptext;
    }
}
