/*
 * Supplies one shared, empty text-font table, created once when the class loads and answered for
 * any name.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph table of a text font.  The project ships no table for these fonts, so it is the empty one FinaleFont
 * gives: no glyph has a name.
 */
public class TextFont extends FinaleFont {

    private static final TextFont font = new TextFont();

    // ---------------------------------------------------------------------------

    private TextFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named text font.
     */
    public static TextFont getFont(Pdk pdk, String name) {
        // pdk and name are unused; the result is always the same instance.
        return font;
    }

    // ---------------------------------------------------------------------------

}
