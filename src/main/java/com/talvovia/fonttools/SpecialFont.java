/*
 * Supplies one shared, empty special-font table, created when the class loads and answered for any
 * name.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph table of a special (symbol) font.  The project ships no table for these fonts, so it is the empty one
 * FinaleFont gives: no glyph has a name.
 */
public class SpecialFont extends FinaleFont {

    private static final SpecialFont font = new SpecialFont();

    // ---------------------------------------------------------------------------

    private SpecialFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named special font.
     */
    public static SpecialFont getFont(Pdk pdk, String name) {
        // The arguments are not read; every caller gets this one instance, never null.
        return font;
    }

    // ---------------------------------------------------------------------------

}
