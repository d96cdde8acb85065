/*
 * Reads a MusicXML sound element into a playback type and a whole-number value. From these it
 * builds a key equal to the key of a text expression with the same playback, so the two can be
 * compared as strings.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;

final class InputSound
// The playback that a MusicXML sound element gives a text expression: a tempo or a dynamics level.
{
    static final short NONE = 0;
    static final short TEMPO = 1;        // quarter notes a minute
    static final short DYNAMICS = 2;        // percent of a forte's key velocity

    private final Element sound;
    private short type = NONE;
    private short value = 0;


    InputSound(Element psound, Pdk pdk, Version version)
    {
        sound = psound;
    }


    boolean parse()
    // true when the sound gives playback data to attach to the expression
    {
        try
        {
            type = NONE;
            if (sound == null)
                return false;
            // A sound with both attributes is read as a tempo.
            if (sound.hasAttribute("tempo"))
                type = TEMPO;
            else if (sound.hasAttribute("dynamics"))
                type = DYNAMICS;
            else
                return false;
            // The value is rounded to the nearest whole number, so a tempo of 120.6 gives 121; a
            // value that is not a number throws, wrapped in a DoletRuntimeException.
            value = (short) Math.round(Double.parseDouble(sound.getAttribute(type == TEMPO ? "tempo" : "dynamics")));
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, "parse");
        }
    }


    short getType()
    {
        return type;
    }


    short getValue()
    {
        return value;
    }


    public String toString()
    // the key of this playback; the same as that of a text expression that has it
    {
        parse();
        return key(type, value);
    }


    static String toString(Pdk pdk, TextExpression textExpression)
    {
        return key(textExpression.getPlaybackType(), textExpression.getPlaybackValue());
    }


    private static String key(short type, short value)
    {
        // No playback gives the empty key; otherwise the key is the type and value joined by a
        // colon, so a tempo of 96 gives "1:96".
        return type == NONE ? "" : type + ":" + value;
    }
}
