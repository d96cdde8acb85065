/*
 * Maps the three lyric text tags to the slots of a table of MusicXML lyric names.
 */
package com.talvovia.finaletools;

final class Lyric
// The kinds of lyrics.
{
    // the MusicXML names of the kinds: verse, chorus, section
    private static final String[] names =
    {
        "",
        "",
        ""
    };


    private Lyric()
    {
    }


    static String lyricType(short lyricTag)
    // The MusicXML name of the kind of lyric whose raw texts are of this kind (the number in the low half
    // of a TX_..._LYRIC Extag); "" for any other.
    {
        // The cast to short keeps the low 16 bits of each Extag value, the part a lyric tag holds;
        // verse, chorus and section take slots 0, 1 and 2 of names.
        if (lyricTag == (short) Extag.TX_VERSE_LYRIC.getValue())
            return names[0];
        if (lyricTag == (short) Extag.TX_CHORUS_LYRIC.getValue())
            return names[1];
        if (lyricTag == (short) Extag.TX_SECTION_LYRIC.getValue())
            return names[2];
        return "";
    }
}
