/*
 * Supplies one shared, empty music-text font table, built when the class loads and answered for
 * every font name.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph table of a music-text font.  The project ships no table for these fonts, so it is the empty one
 * FinaleFont gives: no glyph has a name.
 */
public class MusicTextFont extends FinaleFont {

    private static final MusicTextFont font = new MusicTextFont();

    // ---------------------------------------------------------------------------

    private MusicTextFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named music-text font.
     */
    public static MusicTextFont getFont(Pdk pdk, String name) {
        // Neither argument is read, so the answer is never null, even for a name that is no
        // music-text font.
        return font;
    }

    // ---------------------------------------------------------------------------

}
