/*
 * Holds one default font (number, size, effects) and turns it into the two outward forms the
 * program needs: the caret commands of a raw text and MusicXML font attributes. addFontAttributes
 * compares another font with this one and writes only the attributes that differ, with font names
 * looked up through the Pdk.
 */
package com.talvovia.finaletools;

import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;

final class DefaultFontPrefs extends OtherNoInci
// One of the document's default fonts: cmper is which one (e.g. 6, the font of ending and repeat texts).
{
    private short font;        // font number (see Pdk.fontNumToName)
    private short size;        // point size
    private short efx;        // font effects (see Efx)

    private final Pdk fx;

    // a MusicXML font size: at most two decimals, no grouping
    private static final NumberFormat SIZE_FORMAT = NumberFormat.getNumberInstance(Locale.US);

    /**
     * SIZE_FORMAT is configured once for the whole class; Locale.US keeps '.' as the decimal
     * separator whatever the default locale is.
     */
    static
    {
        SIZE_FORMAT.setGroupingUsed(false);
        SIZE_FORMAT.setMaximumFractionDigits(2);
    }


    DefaultFontPrefs(Pdk pfx, Version pversion)
    {
        super(pfx, Extag.OT_DEFAULT_FONT_PREFS, pversion);
        fx = pfx;
    }


    DefaultFontPrefs(Pdk pfx, Version pversion, short pfont, short psize)
    // A font that is not (yet) one of the document's records, with no effects.
    {
        this(pfx, pversion);
        font = pfont;
        size = psize;
    }


    short getFont()
    {
        return font;
    }


    short getSize()
    {
        return size;
    }


    short getEfx()
    {
        return efx;
    }


    void setEfx(short pefx)
    {
        efx = pefx;
    }


    String getFontName()
    {
        return fx.fontNumToName(font);
    }


    String carets()
    // The caret commands that select this font in a raw text.
    {
        return "^font(" + font + ")" + SizeFont.sizeCarets(size) + Efx.carets(efx, getVersion());
    }


    void copyFrom(DefaultFontPrefs other)
    {
        font = other.font;
        size = other.size;
        efx = other.efx;
    }


    boolean fontMatches(DefaultFontPrefs other)
    // Same font name, size and effects.
    {
        // Fonts are compared by name, not by number, so two numbers that map to the same name
        // count as the same font.
        return getFontName().equals(other.getFontName()) && size == other.size && efx == other.efx;
    }


    void addFontAttributes(Element element, double scaling, DefaultFontPrefs pfont)
    // Called on the word font: adds to the element the MusicXML font attributes of pfont where it differs from this
    // font: its family, its size times the scaling, italic and bold.
    {
        try
        {
            String family = pfont.getFontName();
            if (!getFontName().equals(family))
                element.setAttribute("font-family", family);
            if (size != pfont.size)
                element.setAttribute("font-size", SIZE_FORMAT.format(pfont.size * scaling));
            // The masks are built through Efx so the bit values stay private to it; only the
            // italic and bold bits are compared, so underline, strikeout and the other effects
            // never produce an attribute.
            short italic = Efx.setItalic((short) 0, true);
            if ((efx & italic) != (pfont.efx & italic))
                element.setAttribute("font-style", (pfont.efx & italic) != 0 ? "italic" : "normal");
            short bold = Efx.setBold((short) 0, true);
            if ((efx & bold) != (pfont.efx & bold))
                element.setAttribute("font-weight", (pfont.efx & bold) != 0 ? "bold" : "normal");
        }
        catch (Exception e)
        {
            // Any failure, the font-name lookup included, is rethrown unchecked under the method's
            // name.
            throw new DoletRuntimeException(e, "addFontAttributes");
        }
    }
}
