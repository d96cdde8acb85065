/*
 * Holds a text-expression definition and builds one from a MusicXML direction. addDirection takes
 * the text, packed size-font and effects already set on the object. On the FIN_2K4 branch it
 * creates a raw text and then a text block naming it. It then maps the enclosure, alignments and
 * playback into fields, creates the record, and for a four-sided or round enclosure adds a
 * TextExpEnclosure at the same cmper. Readers use the getters, which unpack font and size from
 * sizeFont.
 */
package com.talvovia.finaletools;

import java.util.Arrays;
import java.util.List;

final class TextExpression extends Expression
// The definition of a text expression: cmper is its id. From FIN_2K4 on its text is a raw text named by a
// text block; before, the expression holds the text, its font, size, effects and encoding itself.
{
    /**
     * indexOf gives 0, 1 or 2 in the order the align fields use, and -1 for any other value or
     * null, so the list must stay in the order left, center, right.
     */
    private static final List<String> ALIGNMENTS = Arrays.asList("left", "center", "right");
    // MusicXML enclosures as Enclosure shapes: sides 2 four-sided, 1 round; equal aspect for the square and circle
    private static final List<String> FOUR_SIDED = Arrays.asList("rectangle", "square");
    /**
     * Anything in neither list, including "none" and null, gives no enclosure.
     */
    private static final List<String> ROUND = Arrays.asList("oval", "circle");

    private String text = "";
    private int sizeFont;        // see SizeFont
    private short efx;        // see Efx
    private String encoding = "";
    private short textIDKey;        // the TextBlock holding the text
    private boolean newEnclosure;        // a TextExpEnclosure at this cmper gives the enclosure
    private short measExprAlign;        // 0 left, 1 center, 2 right; -1 none given
    private short noteExprAlign;
    private boolean directive;
    private short categoryID;
    private short playbackType;        // see InputSound
    private short playbackValue;
    /**
     * Kept so that addDirection can build the raw text, text block and enclosure records.
     */
    private final Pdk fx;


    TextExpression(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_TEXT_EXPRESSION, version);
        fx = pfx;
    }


    String getText()
    {
        return text;
    }


    void setText(String ptext)
    {
        text = ptext;
    }


    short getFont()
    {
        return SizeFont.getFont(sizeFont);
    }


    short getSize()
    {
        return SizeFont.getSize(sizeFont);
    }


    void setSizeFont(int psizeFont)
    {
        sizeFont = psizeFont;
    }


    short getEfx()
    {
        return efx;
    }


    void setEfx(short pefx)
    {
        efx = pefx;
    }


    String getEncoding()
    {
        return encoding;
    }


    short getTextIDKey()
    {
        return textIDKey;
    }


    boolean isNewEnclosure()
    {
        return newEnclosure;
    }


    short getMeasExprAlign()
    {
        return measExprAlign;
    }


    short getNoteExprAlign()
    {
        return noteExprAlign;
    }


    boolean isDirective()
    {
        return directive;
    }


    short getPlaybackType()
    {
        return playbackType;
    }


    short getPlaybackValue()
    {
        return playbackValue;
    }


    boolean addDirection(String pencoding, InputSound sound, String enclosure, String justify, String halign,
        String pdirective, short pcategoryID, FinaleFromXml importer)
    // Creates the definition of a MusicXML direction's text (set before with setText, setSizeFont and setEfx):
    // its text, enclosure, alignment, category and playback. True when created; getCmper() is then its id.
    {
        try
        {
            // Stored on the record in every case; on the FIN_2K4 branch the raw text may also take
            // it below.
            encoding = pencoding;
            if (getVersion().GE(Version.FIN_2K4))
            {
                RawText rawText = new RawText(fx, getVersion(), Extag.TX_TEXT_EXPRESSION);
                rawText.setText(text);
                if (getVersion().LT(Version.FIN_2012))
                    rawText.setEncoding(encoding);
                TextBlock textBlock = new TextBlock(fx, getVersion());
                // The raw text is created first because the text block needs its number. A failure
                // here returns false before the block or the expression exists.
                if (!rawText.create((short) -1))
                    return false;
                textBlock.setText(rawText.getRawTextNumber(), Extag.TX_TEXT_EXPRESSION);
                if (!textBlock.create((short) -1))
                    return false;
                // The block's cmper is the key that readers follow back to the text; TextToXml
                // loads the block by it.
                textIDKey = textBlock.getCmper();
            }
            // For example, "rectangle" gives 2, "oval" gives 1 and "triangle" gives 0. A 0 means
            // no enclosure record is made below.
            short sides = (short) (FOUR_SIDED.contains(enclosure) ? 2 : ROUND.contains(enclosure) ? 1 : 0);
            newEnclosure = sides > 0;
            // For example, halign "center" gives 1, and a missing or unknown value gives -1, the
            // "none given" value.
            measExprAlign = (short) ALIGNMENTS.indexOf(halign);
            noteExprAlign = (short) ALIGNMENTS.indexOf(justify);
            // pdirective must not be null; any value other than "yes" makes this false.
            directive = pdirective.equals("yes");
            categoryID = pcategoryID;
            // Without a sound, or when the sound does not parse, both playback fields keep their
            // current values, which are 0 on a fresh object.
            if (sound != null && sound.parse())
            {
                playbackType = sound.getType();
                playbackValue = sound.getValue();
            }
            // The expression must exist before its enclosure, which is keyed by this expression's
            // cmper.
            if (!create((short) -1))
                return false;
            if (newEnclosure)
            {
                TextExpEnclosure textExpEnclosure = new TextExpEnclosure(fx);
                // Square and circle get equal aspect while rectangle and oval do not; sides gives
                // the shape family.
                textExpEnclosure.getEnclosure().setShape(sides, enclosure.equals("square") || enclosure.equals("circle"));
                // The result is now the enclosure's: false here means the expression was created
                // but its enclosure was not.
                return textExpEnclosure.create(getCmper());
            }
            return true;
        }
        catch (Exception e)
        {
            // Only thrown exceptions are wrapped here; a failed create returns false instead.
            throw new DoletRuntimeException(e, "addDirection");
        }
    }
}
