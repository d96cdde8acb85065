/*
 * Reads, once when built, the fonts and page size that the converters share. Each one the document
 * lacks falls back to a fixed default. The fields are final, so a Layout keeps the settings as
 * they were when it was made.
 */
package com.talvovia.finaletools;

final class Layout
// The document's default word and music fonts and its page size, for the converters.
{
    // which default fonts of the document (DefaultFontPrefs cmpers) are the music and the word font
    private static final short MUSIC_FONT = 1;
    private static final short WORD_FONT = 2;

    // When the document has no such font: the document's default music font (font 0) at 24 points, and a plain
    // text font at 12 points.
    private static final short MUSIC_SIZE = 24;
    private static final String WORD_NAME = "Times New Roman";
    private static final short WORD_SIZE = 12;

    // When the document's page settings give no page size: a letter page, 8.5 x 11 inches at 288 EVPU an inch.
    private static final int PAGE_WIDTH = 2448;
    /**
     * 2448 = 8.5 × 288 and 3168 = 11 × 288.
     */
    private static final int PAGE_HEIGHT = 3168;

    private final int pageWidth;
    private final int pageHeight;
    private final DefaultFontPrefs wordFont;
    private final DefaultFontPrefs musicFont;


    Layout(Pdk fx, Version version)
    {
        DefaultFontPrefs music = new DefaultFontPrefs(fx, version);
        if (!music.load(MUSIC_FONT))
            music = new DefaultFontPrefs(fx, version, (short) 0, MUSIC_SIZE);
        musicFont = music;
        DefaultFontPrefs word = new DefaultFontPrefs(fx, version);
        if (!word.load(WORD_FONT))
            word = new DefaultFontPrefs(fx, version, fx.fontNameToNum(WORD_NAME), WORD_SIZE);
        wordFont = word;
        Settings39 page = new Settings39(fx);
        // A page size counts only when the settings load and both sides are positive; otherwise
        // both sides take the letter size together, never one side from each source.
        boolean sized = page.load() && page.getPageWidth() > 0 && page.getPageHeight() > 0;
        pageWidth = sized ? page.getPageWidth() : PAGE_WIDTH;
        pageHeight = sized ? page.getPageHeight() : PAGE_HEIGHT;
    }


    DefaultFontPrefs getWordFont()
    {
        return wordFont;
    }


    DefaultFontPrefs getMusicFont()
    {
        return musicFont;
    }


    int getPageWidth()
    // in EVPU
    {
        return pageWidth;
    }


    int getPageHeight()
    // in EVPU
    {
        return pageHeight;
    }
}
