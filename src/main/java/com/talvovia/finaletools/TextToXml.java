/*
 * Turns the document's texts into MusicXML elements for the exporter. addHeader runs first and
 * once: it resets FontInfo and reads every file-info field. It stores those fields, with the page
 * count, layout and save version, in RawText's statics for later parsing, then writes work and
 * identification. addPartNames then fills each score-part's names. addDirections adds a direction
 * for each text expression assigned to a staff in a measure, and createDirection builds its words
 * or music symbols and its EDU offset. Failures are reported per item, so the rest of the score
 * still exports.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class TextToXml
// Writes the document's texts as MusicXML: the file info as work and identification (RawText), a staff's name as its
// part-name (RawText's name display, flattened by NameDisplay), and each text expression assigned to a staff's
// measure as a direction whose words are its raw text as RawText parses it, in its font (FontInfo, CharsetChooser);
// the characters of a music font become their symbols (MusicChar).
{
    // a staff's name is the raw text of a text block (RawText takes the kind's number: the low half of its tag)
    private static final short NAME_TEXT = (short) (Extag.TX_TEXT_BLOCK.getValue() & 0xFFFF);
    // the measure at which a staff's name is its part's name
    private static final short FIRST_MEASURE = 1;
    // the document holds no pages: its score is set on one page
    private static final short PAGE_COUNT = 1;

    private final FinaleToXml exporter;
    private final Pdk fx;
    private final Version version;
    private final Document document;
    /**
     * One chooser serves every words element that this instance writes.
     */
    private final CharsetChooser charsetChooser;


    TextToXml(FinaleToXml pexporter, Document pdocument)
    {
        exporter = pexporter;
        fx = pexporter.getPdk();
        version = pexporter.getVersion();
        document = pdocument;
        charsetChooser = new CharsetChooser(fx, version);
    }


    void addHeader(Element score)
    // Once per run, before the part-list: the fonts' tables (FontInfo) and what RawText's inserts read (the file
    // info, the page count, the layout, the MusicXML version); then the file info as work and identification.
    {
        try
        {
            // A failure is reported and the header is still written.
            FontInfo.resetStatics(fx, version);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
        // All fields are read before anything is written, because both the RawText statics and the
        // XML need them.
        String title = getFileInfo(RawText.FileInfoID.TITLE);
        String subtitle = getFileInfo(RawText.FileInfoID.SUBTITLE);
        String composer = getFileInfo(RawText.FileInfoID.COMPOSER);
        String lyricist = getFileInfo(RawText.FileInfoID.LYRICIST);
        String arranger = getFileInfo(RawText.FileInfoID.ARRANGER);
        String copyright = getFileInfo(RawText.FileInfoID.COPYRIGHT);
        String description = getFileInfo(RawText.FileInfoID.DESCRIPTION);
        // Set before any part name or direction is parsed, since RawText's inserts read these
        // values.
        RawText.setTitleText(title);
        RawText.setSubtitleText(subtitle);
        RawText.setComposerText(composer);
        RawText.setLyricistText(lyricist);
        RawText.setArrangerText(arranger);
        RawText.setCopyrightText(copyright);
        RawText.setDescriptionText(description);
        RawText.setPageCount(PAGE_COUNT);
        RawText.setLayout(exporter.getLayout());
        RawText.setSaveVersion(exporter.getSaveVersion());

        Element work = document.createElement("work");
        appendText(work, "work-title", title);
        // A parent is appended only once it has a child, so an empty work element never appears.
        if (work.hasChildNodes())
            score.appendChild(work);
        Element identification = document.createElement("identification");
        appendText(identification, "creator", "type", "composer", composer);
        appendText(identification, "creator", "type", "lyricist", lyricist);
        appendText(identification, "creator", "type", "arranger", arranger);
        appendText(identification, "rights", copyright);
        // Built separately and attached only when non-empty, so a file with no subtitle or
        // description has no miscellaneous element.
        Element miscellaneous = document.createElement("miscellaneous");
        appendText(miscellaneous, "miscellaneous-field", "name", "subtitle", subtitle);
        appendText(miscellaneous, "miscellaneous-field", "name", "description", description);
        if (miscellaneous.hasChildNodes())
            identification.appendChild(miscellaneous);
        // Checked after miscellaneous has joined it, so a file with only a subtitle still gets an
        // identification element.
        if (identification.hasChildNodes())
            score.appendChild(identification);
    }


    private String getFileInfo(short fileInfoID)
    // one field of the file info, parsed; "" when the document has none or it cannot be read (reported)
    {
        try
        {
            return RawText.getFileInfo(fx, version, fileInfoID);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
            // Returning "" makes every appendText call skip the field.
            return "";
        }
    }


    private void appendText(Element parent, String tag, String text)
    {
        if (text.length() > 0)
            parent.appendChild(DomTools.createTextElement(document, tag, text));
    }


    private void appendText(Element parent, String tag, String attribute, String value, String text)
    {
        // The same rule applies here; the attribute tells siblings apart, as in type="lyricist".
        if (text.length() == 0)
            return;
        Element element = DomTools.createTextElement(document, tag, text);
        element.setAttribute(attribute, value);
        parent.appendChild(element);
    }


    void addPartNames(Element scorePart, short inst)
    // The staff's part-name and, where it has one, its part-abbreviation: the texts of its names' displays (RawText,
    // from the raw texts its StaffSpec names), flattened by NameDisplay. A name that cannot be written is reported and
    // left empty. From FIN_2012 on the host numbers the full names that several staves share.
    {
        StaffSpec staff = new StaffSpec(fx, version);
        staff.load(inst);
        // part-name is always appended, even when empty, while part-abbreviation is added only
        // when the staff names one with an id above 0.
        scorePart.appendChild(createName("part-name", staff.getFullNameID(), inst));
        if (staff.getAbbrvNameID() > 0)
            scorePart.appendChild(createName("part-abbreviation", staff.getAbbrvNameID(), (short) 0));
    }


    private Element createName(String tag, short rawTextNumber, short numberedInst)
    {
        String name = "";
        try
        {
            // The numbered form is used only for a staff number above 0 on the FIN_2012 branch; it
            // also passes FIRST_MEASURE and the staff.
            Element display = numberedInst > 0 && version.GE(Version.FIN_2012)
                ? RawText.getNameDisplay(fx, version, document, tag + "-display", NAME_TEXT, rawTextNumber,
                    FIRST_MEASURE, numberedInst)
                : RawText.getNameDisplay(fx, version, document, tag + "-display", NAME_TEXT, rawTextNumber);
            // NameDisplay flattens the display element to the plain string that the name element
            // holds.
            name = NameDisplay.toXmlString(display);
        }
        catch (DoletRuntimeException e)
        {
            // On failure the name stays "", and an element is still returned.
            FinaleToXml.report(e);
        }
        return DomTools.createTextElement(document, tag, name);
    }


    void addDirections(Element measure, short measureNumber, short inst, PartToXml part)
    // A direction for each text expression assigned to the staff in this measure, in inci order. Each is one item:
    // one that cannot be written is reported and left out.
    {
        ScoreExpression assignment = new ScoreExpression(fx, version);
        // Walks the measure's incis from -1 (before the first) until nextInci returns false; each
        // inci is one assignment.
        for (boolean more = assignment.nextInci(measureNumber, (short) -1); more;
            more = assignment.nextInci(measureNumber, assignment.getInci()))
        {
            // On the FIN_2K8 branch the staff comes from getStaffAssign, and otherwise from
            // getListNum; either is then compared with inst.
            short staff = version.GE(Version.FIN_2K8) ? assignment.getStaffAssign() : assignment.getListNum();
            // Shape expressions are not written here; only text expressions on this staff go on.
            if (assignment.isShapeObject() || staff != inst)
                continue;
            try
            {
                Element direction = createDirection(assignment, part);
                // A null direction, meaning nothing to write, is simply not appended.
                if (direction != null)
                    measure.appendChild(direction);
            }
            catch (DoletRuntimeException e)
            {
                FinaleToXml.report(e);
            }
        }
    }


    private Element createDirection(ScoreExpression assignment, PartToXml part)
    // null when the expression gives nothing to write
    {
        TextExpression expression = new TextExpression(fx, version);
        // An assignment whose expression does not load is skipped.
        if (!expression.load(assignment.getDynumber()))
            return null;
        String words;
        short font;
        short size;
        short efx;
        // There are two sources. On the FIN_2K4 branch the text is a raw text reached through the
        // expression's text block. Otherwise the expression itself carries the text, the packed
        // size-font, the effects and the encoding.
        if (version.GE(Version.FIN_2K4))
        {
            TextBlock textBlock = new TextBlock(fx, version);
            textBlock.load(expression.getTextIDKey());
            words = RawText.getParsedText(fx, version, textBlock.getTextTag(), textBlock.getTextID());
            // the font, size and effects that the text's caret commands set, as RawText parses it
            RawText rawText = new RawText(fx, version, textBlock.getTextTag());
            rawText.load(textBlock.getTextID());
            rawText.checkEncoding();
            font = rawText.getFont();
            size = rawText.getSize();
            efx = rawText.getEfx();
        }
        else
        {
            // The older text is parsed with the encoding stored alongside it.
            words = RawText.getParsedText(fx, version, Extag.TX_TEXT_EXPRESSION, expression.getText(), (short) 0,
                expression.getEncoding());
            font = expression.getFont();
            size = expression.getSize();
            efx = expression.getEfx();
        }

        Element direction = document.createElement("direction");
        // The font number is turned into a name so that FontInfo can test for a music font by
        // name.
        String fontName = fx.fontNumToName(font);
        if (FontInfo.isMusicFont(fx, fontName))
        {
            // Steps by code point, so a character beyond U+FFFF, stored as two chars, becomes one
            // symbol.
            for (int i = 0; i < words.length(); i = words.offsetByCodePoints(i, 1))
                addSymbol(direction, MusicChar.create(fx, document, words.codePointAt(i), fontName, version));
        }
        else if (words.length() > 0)
        {
            // Plain words become one words element wrapped in a direction-type; empty words add
            // nothing.
            direction.appendChild(ShapesToXml.createDirectionType(document, createWords(words, font, size, efx)));
        }
        // For example, empty text, or music-font text in which no character is a symbol, gives no
        // direction.
        if (!direction.hasChildNodes())
            return null;
        // a direction stands before the measure's notes; the part's divisions are EDUs (NoteToXml), so the offset is too
        if (assignment.getHorzEduOff() != 0)
            DomTools.insertOffset(direction, assignment.getHorzEduOff(), false, part);
        return direction;
    }


    private void addSymbol(Element direction, MusicChar symbol)
    // a character of a music font: its symbol in a direction-type (none for a character that is no symbol)
    {
        Element parent = symbol.getXmlParent();
        if (parent == null)
            return;
        // A parent that is already a direction-type goes in as it is, so it is not wrapped twice.
        if (parent.getTagName().equals("direction-type"))
        {
            direction.appendChild(parent);
            return;
        }
        // Any other element is first wrapped in a new direction-type.
        direction.appendChild(ShapesToXml.createDirectionType(document, parent));
    }


    private Element createWords(String words, short font, short size, short efx)
    // the words in their font: its attributes where it differs from the word font, the language and direction of
    // the text's encoding, and its white space kept
    {
        Element element = DomTools.createTextElement(document, "words", words);
        // These preferences describe the text's own font, size and effects, so addFontAttributes
        // can set the attributes that differ from the layout's word font.
        DefaultFontPrefs wordsFont = new DefaultFontPrefs(fx, version, font, size);
        wordsFont.setEfx(efx);
        exporter.getLayout().getWordFont().addFontAttributes(element, Position.getPageAndSystemScalingFactor(),
            wordsFont);
        // The language and writing direction come from the encoding the chooser picks for these
        // words.
        String encoding = charsetChooser.getEncoding(words);
        DomTools.setTextAttribute(element, "xml:lang", FontInfo.getXmlLang(encoding), false);
        DomTools.setTextAttribute(element, "dir", FontInfo.getDir(encoding), false);
        // xml:space is added only when the save version is at least 30 and CharsetChooser finds
        // white space in the words.
        if (exporter.getSaveVersion() >= 30 && CharsetChooser.hasWhitespace(words))
            element.setAttribute("xml:space", "preserve");
        return element;
    }
}
