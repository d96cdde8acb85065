/*
 * Reads one MusicXML degree element into immutable fields once, at construction, and renders it as
 * chord-suffix text with toSuffixString. The alteration defaults to 0 when none is found, and any
 * failure while reading becomes a DoletRuntimeException.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;

final class Degree
// One MusicXML degree of a chord symbol: a chord tone added, altered or subtracted.
{
    private final String value;         // the degree-value, e.g. "9"
    private final int alter;            // the degree-alter, in semitones
    private final boolean subtract;     // the degree-type is subtract
    private final String typeText;      // how the type is displayed (its text attribute), null when not given
    private final String valueText;     // how the value is displayed (its text attribute), null when not given
    private final boolean plusMinus;    // the alteration is shown as + and - instead of # and b
    private final boolean printObject;


    Degree(Element degree)
    {
        try
        {
            Element valueElem = DomTools.getFirstChild(degree, "degree-value");
            Element alterElem = DomTools.getFirstChild(degree, "degree-alter");
            Element typeElem = DomTools.getFirstChild(degree, "degree-type");
            value = DomTools.getText(valueElem).trim();
            alter = DomTools.getIntText(alterElem, 0);
            subtract = DomTools.getText(typeElem).trim().equals("subtract");
            // Each text attribute is kept only when it is present, so null, not an empty string,
            // means the default display.
            typeText = (typeElem != null && typeElem.hasAttribute("text")) ? typeElem.getAttribute("text") : null;
            valueText = (valueElem != null && valueElem.hasAttribute("text")) ? valueElem.getAttribute("text") : null;
            // getAttribute returns "" for a missing attribute, so only an explicit "yes" turns
            // plus-minus on.
            plusMinus = alterElem != null && alterElem.getAttribute("plus-minus").equals("yes");
            // Only an explicit print-object of "no" hides the degree; a missing attribute reads as
            // "" and so prints.
            printObject = !degree.getAttribute("print-object").equals("no");
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, "Degree");
        }
    }


    boolean isPrintObject()
    {
        return printObject;
    }


    String toSuffixString()
    // The degree as chord-suffix text: a subtracted degree is led by "no", then one sign per semitone of
    // alteration ('#' or 'b', or '+' or '-'), then the value, e.g. "b9", "#11", "no3". A text attribute of
    // the type or value replaces the default display of that part.
    {
        StringBuilder s = new StringBuilder();
        if (typeText != null)
            s.append(typeText);
        else if (subtract)
            s.append("no");
        char sign;
        // With alter 0 the chosen sign is never used, because the loop below runs zero times; e.g.
        // alter -2 without plus-minus gives "bb" before the value.
        if (alter > 0)
            sign = plusMinus ? '+' : '#';
        else
            sign = plusMinus ? '-' : 'b';
        for (int i = Math.abs(alter); i > 0; --i)
            s.append(sign);
        s.append(valueText != null ? valueText : value);
        return s.toString();
    }
}
