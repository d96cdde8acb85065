/*
 * Supplies one shared, empty percussion font table, created when the class loads and answered for
 * any font name.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph table of a percussion font.  The project ships no table for these fonts, so it is the empty one
 * FinaleFont gives: no glyph has a name.
 */
public class PercussionFont extends FinaleFont {

    private static final PercussionFont font = new PercussionFont();

    // ---------------------------------------------------------------------------

    private PercussionFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named percussion font.
     */
    public static PercussionFont getFont(Pdk pdk, String name) {
        // Both arguments are ignored; the same instance comes back every time, never null.
        return font;
    }

    // ---------------------------------------------------------------------------

}
