/*
 * Holds the shape drawn around a text; setShape sets the sides and the aspect together, so neither
 * can be changed without stating the other.
 */
package com.talvovia.finaletools;

final class Enclosure
// The shape drawn around a text (a part of TextExpEnclosure).
{
    private short sides;        // the shape: 1 or 2 name the round and the four-sided shape
    private boolean equalAspect;        // width and height are kept equal


    short getSides()
    {
        return sides;
    }


    boolean isEqualAspect()
    {
        return equalAspect;
    }


    void setShape(short psides, boolean pequalAspect)
    {
        sides = psides;
        equalAspect = pequalAspect;
    }
}
