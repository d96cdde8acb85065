/*
 * Holds the key of a record attached to an entry and hands storage to the Pdk, passing this object
 * with the key. load, previous and next all call loadDetail and differ only in its direction: 0,
 * -1 or 1.
 */
package com.talvovia.finaletools;

abstract class EntryDetail
// Base class for the records attached to an entry, keyed by the entry number and an instance.
{
    private int entnum;        // entry number
    /**
     * Tells apart several records of the same kind on one entry.
     */
    private short inci;        // instance of this type of record

    private final Version version;
    private final Extag tag;
    private final Pdk fx;


    /**
     * A detail made without a version is taken as Version.FIN_2K.
     */
    EntryDetail(Pdk pfx, Extag pextag)
    {
        this(pfx, pextag, Version.FIN_2K);
    }


    EntryDetail(Pdk pfx, Extag pextag, Version pversion)
    {
        fx = pfx;
        tag = pextag;
        version = pversion;
    }


    /* package */ boolean create(int pentnum, short pinci)
    // no loading is done; an inci of -1 takes the next free one
    {
        return fx.createDetail(this, pentnum, pinci);
    }


    /* package */ boolean load(int pentnum, short pinci)
    {
        return fx.loadDetail(this, pentnum, pinci, 0);
    }


    /* package */ boolean save()
    {
        return fx.saveDetail(this);
    }


    /* package */ boolean delete()
    {
        return fx.deleteDetail(this);
    }


    /* package */ boolean previous(int pentnum, short pinci)
    {
        return fx.loadDetail(this, pentnum, pinci, -1);
    }


    /* package */ boolean next(int pentnum, short pinci)
    {
        return fx.loadDetail(this, pentnum, pinci, 1);
    }
}
