/*
 * Gives the others that keep one instance per cmper short forms of create, load, previous and
 * next. Each takes only the cmper and passes inci 0 to the Other method of the same name.
 */
package com.talvovia.finaletools;

abstract class OtherNoInci extends Other
// Base class for the others that have one instance for each cmper (inci is always 0).
{
    OtherNoInci(Pdk pfx, Extag pextag)
    {
        super(pfx, pextag);
    }


    OtherNoInci(Pdk pfx, Extag pextag, Version pversion)
    {
        super(pfx, pextag, pversion);
    }


    /* package */ boolean create(short pcmper)
    {
        return create(pcmper, (short) 0);
    }


    /* package */ boolean load(short pcmper)
    {
        return load(pcmper, (short) 0);
    }


    /* package */ boolean previous(short pcmper)
    {
        return previous(pcmper, (short) 0);
    }


    /* package */ boolean next(short pcmper)
    {
        return next(pcmper, (short) 0);
    }
}
