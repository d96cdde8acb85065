package com.talvovia.finaletools;

abstract class Other
// Base class for the non-entry records in the file.
{
    private short cmper;        // category number
    private short inci;        // instance of this type of record

    private final Version version;        // version of Finale that created this

    private final Extag tag;      // extag for this one, indicating what kind of record this is
    private final Pdk fx;
    private final int tagValue;
    private final int versionValue;


    Other(Pdk pfx, Extag pextag)
    {
        cmper = 0;
        inci = 0;

        fx = pfx;
        tag = pextag;
        tagValue = pextag.getValue();
        // default is to leave version at 2000
        version = Version.FIN_2K;
        versionValue = version.getValue();
    }


    Other(Pdk pfx, Extag pextag, Version pversion)
    {
        cmper = 0;
        inci = 0;

        fx = pfx;
        tag = pextag;
        tagValue = pextag.getValue();
        version = pversion;
        versionValue = version.getValue();
    }


    Other(Other pOther)
    // Copy constructor.
    {
        cmper = pOther.cmper;
        inci = pOther.inci;
        version = pOther.version;
        tag = pOther.tag;
        fx = pOther.fx;
        tagValue = pOther.tagValue;
        versionValue = pOther.versionValue;
    }


    public String toString()
    {
        return tag.getCode() + "(" + Integer.toString(cmper) + separator + Integer.toString(inci);
    }
    

    public final short getCmper()
    {
        return cmper;
    }


    public final short getInci()
    {
        return inci;
    }


    public final Version getVersion()
    {
        return version;
    }


    /* package */ boolean create(short pcmper, short pinci)
    // no loading is done
    {
        return fx.createOther(this, pcmper, pinci);
    }


    /* package */ boolean load(short pcmper, short pinci)
    // loads the first other that matches the cmper and inci
    {
        return fx.loadOther(this, pcmper, pinci, 0);
    }


    /* package */ boolean save()
    // saves this other, using the extag and version information
    {
        return fx.saveOther(this);
    }


    /* package */ boolean delete()
    // Deletes the one matching this other's cmper and inci.
    {
        return fx.deleteOther(this);
    }


    /* package */ boolean previous(short pcmper, short pinci)
    // Loads the previous other of the same type (extag), relative to the
    // given cmper and inci.
    {
        return fx.loadOther(this, pcmper, pinci, -1);
    }


    /* package */ boolean next(short pcmper, short pinci)
    // Loads the next other of the same type (extag), relative to the
    // given cmper and inci.
    {
        return fx.loadOther(this, pcmper, pinci, 1);
    }


    /* package */ boolean nextInci(short pcmper, short pinci)
    // Loads the next inci of the cmper pcmper after pinci (-1: its first); false after its last.
    {
        return next(pcmper, pinci) && getCmper() == pcmper;
    }


    final void incrementCmper()
    // Moves a negative cmper one step toward zero, never going above -1.
    {
        if (cmper < -1)
            cmper++;
    }


    final void decrementCmper()
    // Moves a positive cmper one step toward zero, never going below 1.
    {
        if (cmper > 1)
            cmper--;
    }


    private static final String separator = "";
}
