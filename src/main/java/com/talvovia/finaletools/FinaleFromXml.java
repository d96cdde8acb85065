/*
 * Drives a MusicXML import: importFile parses the file, checks it is score-partwise, runs the
 * score-wide readers, adds one staff per score-part, converts each part's measures and finally
 * writes the repeat styles gathered across all parts. This object is the shared context every
 * reader receives, holding the Pdk, the version, the lazily made layout, the line defaults, the
 * text-expression map, the barline polls and the repeats, so state built while reading one part is
 * seen by the next.
 */
package com.talvovia.finaletools;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talvovia.util.StringIntHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

final class FinaleFromXml
// The import: reads a MusicXML score-partwise file into the host's open document.
{
    private final Pdk fx;
    private final Version version;
    private Layout layout = null;        // the document's, made when first asked for
    private final SmartShapeSettings lineSettings;
    // the text expressions of this run: the key of a direction's text (InputText.toString()) -> expression id
    private final StringIntHashMap textExpressions = new StringIntHashMap();
    // the barlines, repeats and endings of this run: one instance sees every part's measures, and polls their styles
    private final Barlines barlines;
    private final InputRepeats repeats = new InputRepeats();
    private short bothBracketTextID = 0;
    private int importVersion = 0;
    private boolean usingOsfpvgSchema = false;


    FinaleFromXml(Pdk pfx)
    {
        fx = pfx;
        version = pfx.getVersion();
        lineSettings = new SmartShapeSettings(fx);
        lineSettings.load();
        barlines = new Barlines(fx, version);
    }


    Barlines getBarlines()
    {
        return barlines;
    }


    InputRepeats getInputRepeats()
    {
        return repeats;
    }


    Pdk getPdk()
    {
        return fx;
    }


    Version getVersion()
    {
        return version;
    }


    Layout getLayout()
    // made when first asked for, so that a file that cannot be read adds nothing (not even a default font) to the
    // document
    {
        if (layout == null)
            layout = new Layout(fx, version);
        return layout;
    }


    DefaultFontPrefs getMusicFont()
    {
        return getLayout().getMusicFont();
    }


    DefaultFontPrefs getTextFont()
    {
        return getLayout().getWordFont();
    }


    short getDefaultLineThickness()
    {
        return lineSettings.getLineWidth();
    }


    int getDefaultDashLength()
    {
        return lineSettings.getDashLength();
    }


    int getDefaultDashSpace()
    {
        return lineSettings.getDashSpace();
    }


    int getDefaultHookLength()
    {
        return lineSettings.getHookLength();
    }


    short getBothBracketTextID()
    // the raw text shared by the brackets with text at both ends, once created (0 before)
    {
        return bothBracketTextID;
    }


    void setBothBracketTextID(short id)
    {
        bothBracketTextID = id;
    }


    StringIntHashMap getTextExpressions()
    {
        return textExpressions;
    }


    boolean isUsingOsfpvgSchema()
    {
        return usingOsfpvgSchema;
    }


    int getImportVersion()
    // the MusicXML version of the file, times ten
    {
        return importVersion;
    }


    boolean importFile(File file) throws Exception
    // false when the file cannot be parsed; the parser's error handler has reported why, and the document is left as it was
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is off, so the tag names compared below are plain strings such as
        // "score-partwise"; validation is off as well.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new ParserEntityResolver(fx));
        builder.setErrorHandler(new ParserErrorHandler(fx, file.getPath()));
        Document document;
        // Only a SAXException counts as an unreadable file; an I/O failure still reaches the
        // caller through the throws clause.
        try
        {
            document = builder.parse(file);
        }
        catch (SAXException e)
        {
            return false;
        }
        Element score = document.getDocumentElement();
        // Anything but score-partwise, e.g. a score-timewise file, is refused before any reader
        // has touched the document.
        if (!score.getTagName().equals("score-partwise"))
        {
            System.err.println(file.getPath() + ": not a score-partwise document");
            return false;
        }
        // The version attribute is scaled and rounded, e.g. "3.1" gives 31; a missing one counts
        // as 1.0 and gives 10.
        importVersion = (int) Math.round(DomTools.getDoubleAttribute(score, "version", 1.0) * 10);
        // The DOCTYPE's system id is matched without regard to case; a document with no DOCTYPE or
        // no system id leaves the flag false.
        usingOsfpvgSchema = document.getDoctype() != null && document.getDoctype().getSystemId() != null
            && document.getDoctype().getSystemId().toLowerCase().contains("osfpvg");
        // Order matters: harmony, header and shapes are set up and the score read before any staff
        // is added, and every staff exists before any part's music is converted.
        HarmonyFromXml.initialize(this);
        TextFromXml.readHeader(this, score);
        ShapesFromXml.startRun(this);
        // Maps each score-part id to the slot of its new staff, so parts are matched to staves by
        // id whatever their order in the file.
        Map<String, Short> slots = new HashMap<String, Short>();
        ScoreSetupFromXml.readScore(this, score);
        for (Element scorePart : children(DomTools.getFirstChild(score, "part-list"), "score-part"))
        {
            // One staff per score-part, in part-list order; a missing part-list or one without
            // score-parts adds none, since children then returns an empty list.
            short inst = fx.addStaff();
            // A duplicate id replaces the earlier mapping, so the later staff receives that part's
            // music.
            slots.put(scorePart.getAttribute("id"), fx.instToSlot(inst));
            ScoreSetupFromXml.readScorePart(this, score, scorePart, inst);
            TextFromXml.readPartNames(this, scorePart, inst);
        }
        for (Element part : children(score, "part"))
        {
            Short slot = slots.get(part.getAttribute("id"));
            // A part whose id is not in the part-list is reported and skipped; the other parts are
            // still imported.
            if (slot == null)
            {
                System.err.println(file.getPath() + ": part " + part.getAttribute("id") + " is not in the part-list");
                continue;
            }
            new PartFromXml(this, part, slot).convert();
        }
        saveRepeatStyles();
        return true;
    }


    private void saveRepeatStyles()
    // The styles the parts' barlines voted for become the document's: the repeat wings (Settings71) and the
    // back-to-back repeats (Settings70), each only when some barline voted for it.
    {
        // Each setting record is created at cmper 0 when it cannot be loaded, and only then given
        // the winning style and saved.
        if (barlines.isWingPollUsed())
        {
            Settings71 wings = new Settings71(fx);
            if (!wings.load())
                wings.create((short) 0);
            wings.setRepeatWingStyle(barlines.getWingPollWinner());
            wings.save();
        }
        if (barlines.isBackToBackPollUsed())
        {
            Settings70 backToBack = new Settings70(fx);
            if (!backToBack.load())
                backToBack.create((short) 0);
            backToBack.setRepeatBackToBackStyle(barlines.getBackToBackPollWinner());
            backToBack.save();
        }
    }


    static List<Element> children(Element parent, String tagName)
    // the child elements with the given tag name, in document order (none of a missing parent)
    {
        // A null parent or a null array from DomTools gives an empty list; otherwise the list is
        // fixed-size and backed by the array.
        Element[] children = parent == null ? null : DomTools.getChildren(parent, tagName);
        return children == null ? Collections.<Element>emptyList() : Arrays.asList(children);
    }


    static void report(DoletRuntimeException e)
    // One item could not be converted: say so and go on with the next.
    {
        // Only the message is printed, without a stack trace, and nothing is rethrown, so the
        // caller goes on.
        System.err.println(e.getMessage());
    }
}
