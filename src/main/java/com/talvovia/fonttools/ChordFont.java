/*
 * Gives one shared, empty chord-font table for every name in the inherited chordFonts set, and
 * null for any other name; the Pdk argument is never read.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph table of a chord font.  The project ships no table for these fonts, so it is the empty one FinaleFont
 * gives: no chord symbol is defined.
 */
public class ChordFont extends FinaleFont {

    /**
     * Created once when the class loads, so every known chord font name gets this same instance.
     */
    private static final ChordFont font = new ChordFont();

    // ---------------------------------------------------------------------------

    private ChordFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named chord font, or null if the name is not one of the known chord fonts.
     */
    public static ChordFont getFont(Pdk pdk, String name) {
        if (chordFonts.contains(name)) {
            return font;
        }
        return null;
    }

    // ---------------------------------------------------------------------------

}
