/*
 * Converts text between symbol fonts and names. createXml steps through a custom line's end text,
 * following the font its caret commands choose. It builds one name from the music characters found
 * and keeps it for getName. The static methods work on plain strings. One replaces each character
 * an ASCII-only font names with that name. The two jazz methods drop every character above the
 * font's last letter.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.TextFont;

import org.w3c.dom.Document;

class MusicText
// Text written in fonts that draw symbols: a custom line's end text turned into music characters and named after
// them, and text of symbol fonts brought back to the plain text it stands for.
{
    private final Pdk fx;
    private final Version version;
    private String name;        // the name createXml gave the text, "" if none


    MusicText(Pdk pfx, Version pversion)
    {
        fx = pfx;
        version = pversion;
        name = "";
    }


    String getName()
    {
        return name;
    }


    void createXml(Document doc, CustomLineDefinition line, boolean isEnd)
    // Builds the music characters of the line's left text (its right text if isEnd), each in the font the text's
    // caret commands select, and names the text after them: their names joined by '-', white space skipped. A text
    // with a character its font's table does not name, or no text, gets no name.
    {
        try
        {
            // Cleared first, so a text that fails to load, holds an unnamed character or throws
            // leaves an empty name rather than the previous call's.
            name = "";
            RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            if (!text.load(isEnd ? line.getRightEndTextID() : line.getLeftStartTextID()))
                return;
            StringBuffer names = new StringBuffer();
            String rest = text.getText();
            while (rest.length() > 0)
            {
                int codePoint = rest.codePointAt(0);
                if (codePoint == '^')
                {
                    String command = rest;
                    rest = text.parseCaretCommand(command);
                    // A result equal to its input means nothing was consumed; stopping there keeps
                    // the loop from running forever.
                    if (rest.equals(command))
                        break;        // a command that can't be read ends the text, as in RawText
                    // A command other than a single caret is skipped; a single caret falls through
                    // and is handled as the character '^' itself.
                    if (!text.isSingleCaret())
                        continue;
                }
                else
                    rest = rest.substring(Character.charCount(codePoint));
                if (Character.isWhitespace(codePoint))
                    continue;
                // The font is read after any caret command before this character, so each
                // character takes the font in effect at its place in the text.
                MusicChar musicChar = MusicChar.create(fx, doc, codePoint, fx.fontNumToName(text.getFont()), version);
                // One unnamed character drops the whole name, since name was cleared and is never
                // set.
                if (musicChar.getName().length() == 0)
                    return;
                // Characters named a and b give the name "a-b".
                if (names.length() > 0)
                    names.append('-');
                names.append(musicChar.getName());
            }
            name = names.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, "MusicText.createXml");
        }
    }


    static String stripAsciiOnlyFont(String text, String fontName)
    // Text set in an ASCII-only font (a text font whose glyphs beyond the letters are symbols) brought back to
    // plain text: each character the font's table names becomes that name; the others stay.
    {
        try
        {
            TextFont font = TextFont.getFont(null, fontName);
            StringBuffer result = new StringBuffer(text.length());
            // The index steps by code points, so a character beyond U+FFFF is read as one
            // character, never as the two halves of a surrogate pair.
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
            {
                int codePoint = text.codePointAt(i);
                if (font.hasName(codePoint))
                    result.append(font.getName(codePoint));
                else
                    result.appendCodePoint(codePoint);
            }
            return result.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, "MusicText.stripAsciiOnlyFont");
        }
    }


    static String stripJazzText(String text)
    // The text without the jazz text font's symbols: that font holds letters in the ASCII range only, every
    // character beyond it is one of its symbols.
    {
        // 0x7f is the last ASCII code, so é (0xe9) is dropped here but kept by
        // stripJazzTextExtended.
        return strip(text, 0x7f);
    }


    static String stripJazzTextExtended(String text)
    // The text without the extended jazz text font's symbols: that font holds letters through the Latin-1 range,
    // every character beyond it is one of its symbols.
    {
        return strip(text, 0xff);
    }


    private static String strip(String text, int lastLetter)
    // the text without its characters beyond lastLetter
    {
        try
        {
            StringBuffer result = new StringBuffer(text.length());
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
            {
                int codePoint = text.codePointAt(i);
                if (codePoint <= lastLetter)
                    result.appendCodePoint(codePoint);
            }
            return result.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, "MusicText.strip");
        }
    }
}
