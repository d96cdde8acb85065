package com.talvovia.finaletools;

final class ChordSettings extends OtherNoInci
// The document's chord-symbol settings. The document keeps one block of these settings, at cmper 0.
{
    private short chordHAlign = 1;        // 0 left, 1 centred, 2 right (centred when the document has none)


    ChordSettings(Pdk pfx)
    {
        super(pfx, Extag.OT_CHORD_SETTINGS);
    }


    boolean load()
    {
        return load((short) 0);
    }


    short getChordHAlign()
    {
        return chordHAlign;
    }
}
