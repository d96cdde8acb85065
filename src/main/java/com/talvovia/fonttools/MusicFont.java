/*
 * Builds the music-font glyph table from a CSV resource the first time it is needed, then hands
 * that one table out for every font name. load reads the rows and addRow fills the inherited maps:
 * names and parents by glyph code, symbols from name to code, and the notehead maps by code and by
 * notehead type. hasFont only checks the inherited musicFonts set, so it tells whether the table
 * truly describes a font, while getFont answers the same table either way.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The glyph table of a music font.  The project ships one table, the default music font's (the data resource
 * musicfont.csv beside this class); it stands for every music font, since FinaleFont.findFont sends each name
 * it does not know here.
 */
public class MusicFont extends FinaleFont {

    public static boolean flag;

    // the default music font's table, loaded on first use
    private static MusicFont generic;

    // ---------------------------------------------------------------------------

    private MusicFont() {
    }

    // ---------------------------------------------------------------------------

    /**
     * The table for the named music font: the default music font's, the only one the project ships.
     */
    public static MusicFont getFont(Pdk pdk, String name) {
        // Neither pdk nor name is read: every call goes through getGeneric, so all callers get the
        // same instance and never null.
        return getGeneric();
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the name one of the known music fonts, whose glyphs the table describes (rather than a font the table
     * only stands in for)?
     */
    public static boolean hasFont(String name) {
        return musicFonts.contains(name);
    }

    // ---------------------------------------------------------------------------

    /**
     * The default music font's table, used to map symbol names to glyphs whatever the font.
     */
    public static MusicFont getGeneric() {
        // Loaded on the first call only; later calls skip the read and answer the stored table, so
        // every caller shares one instance and sees any change made to it.
        if (generic == null) {
            generic = load("musicfont.csv");
        }
        return generic;
    }

    // ---------------------------------------------------------------------------

    /**
     * Read a table.  One row a line, "code,name,parent,notehead,filled"; blank lines and lines starting with
     * '#' are skipped.  code is the glyph (a decimal code point); name the symbol's name and parent its parent
     * XML element (both empty for a glyph that is no symbol); notehead the notehead type it draws and filled
     * "yes" or "no" (notehead empty for a glyph that is no notehead; filled empty for a head that is neither).
     * Where several rows give the same name or notehead, the first is the glyph the name maps back to.
     */
    private static MusicFont load(String resource) {
        try
            {
                MusicFont font = new MusicFont();
                // A missing resource makes getResourceAsStream answer null, which the
                // InputStreamReader constructor rejects with an exception; like any bad row, it
                // ends in the catch below as a FinaleFontRuntimeException carrying the resource
                // name.
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(MusicFont.class.getResourceAsStream(resource), "UTF-8"));
                try
                    {
                        String line;
                        while ((line = in.readLine()) != null) {
                            // Only a '#' in the first column marks a comment; an indented '#' line
                            // is parsed as a row, its code is not a number, and the whole load
                            // fails.
                            if (line.trim().length() == 0 || line.startsWith("#")) {
                                continue;
                            }
                            // The limit -1 keeps trailing empty fields, so "65,,,," yields five
                            // columns; without it the empty notehead and filled columns would
                            // vanish and columns[3] would throw. A row with fewer than five fields
                            // throws and aborts the load.
                            String[] columns = line.split(",", -1);
                            font.addRow(Integer.parseInt(columns[0].trim()), columns[1].trim(), columns[2].trim(),
                                        columns[3].trim(), columns[4].trim());
                        }
                    }
                finally
                    {
                        // Closes the reader even when a row throws, before the exception reaches
                        // the catch.
                        in.close();
                    }
                return font;
            }
        catch(Exception e)
            {
                throw new FinaleFontRuntimeException(e, resource);
            }
    }

    // ---------------------------------------------------------------------------

    private void addRow(int code, String name, String parent, String notehead, String filled) {
        // A row with an empty name adds no symbol entry. A later row for the same code overwrites
        // names and parents, while symbols keeps the first code seen for a name.
        if (name.length() > 0) {
            names.put(code, name);
            parents.put(code, parent);
            if (!symbols.containsKey(name)) {
                symbols.put(name, code);
            }
        }
        if (notehead.length() > 0) {
            noteheadNames.put(code, notehead);
            noteheadFilled.put(code, filled);
            // "yes" fills only noteheadClosed, "no" only noteheadOpen, and an empty or other value
            // fills both. Example: rows 10 with x,yes then 11 with x,no give noteheadClosed x to
            // 10 and noteheadOpen x to 11; a third row 12 with x and an empty filled changes
            // neither, both being set already.
            if (!filled.equals("no") && !noteheadClosed.containsKey(notehead)) {
                noteheadClosed.put(notehead, code);
            }
            if (!filled.equals("yes") && !noteheadOpen.containsKey(notehead)) {
                noteheadOpen.put(notehead, code);
            }
        }
    }

    // ---------------------------------------------------------------------------

}
