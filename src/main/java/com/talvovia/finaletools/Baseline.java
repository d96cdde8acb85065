/*
 * Holds the key of a baseline record and hands every storage step to the Pdk, passing this object
 * along with the key. load, previous and next share one Pdk call and differ only in its direction
 * argument: 0 for load, -1 for previous and 1 for next.
 */
package com.talvovia.finaletools;

abstract class Baseline
// Base class for the baseline records, keyed by two cmpers and an instance.
{
    private short cmper1;
    private short cmper2;
    private short inci;

    private final Version version;
    private final Extag tag;
    private final Pdk fx;


    Baseline(Pdk pfx, Extag pextag, Version pversion)
    {
        fx = pfx;
        tag = pextag;
        version = pversion;
    }


    /* package */ boolean create(short pcmper1, short pcmper2, short pinci)
    {
        return fx.createBaseline(this, pcmper1, pcmper2, pinci);
    }


    /* package */ boolean load(short pcmper1, short pcmper2, short pinci)
    {
        return fx.loadBaseline(this, pcmper1, pcmper2, pinci, 0);
    }


    /* package */ boolean save()
    {
        return fx.saveBaseline(this);
    }


    /* package */ boolean delete()
    {
        return fx.deleteBaseline(this);
    }


    /* package */ boolean previous(short pcmper1, short pcmper2, short pinci)
    {
        return fx.loadBaseline(this, pcmper1, pcmper2, pinci, -1);
    }


    /* package */ boolean next(short pcmper1, short pcmper2, short pinci)
    {
        return fx.loadBaseline(this, pcmper1, pcmper2, pinci, 1);
    }
}
