package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String text) throws Exception
    {
        return TestFiles.write(tmp.newFile(), text);
    }

    /**
     * The document format splits a line at spaces and stores strings URL-encoded, so every text
     * goes in through this; "Sonata in G" becomes Sonata+in+G.
     */
    private static String q(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The element at index among the parent's children of that tag, as FinaleFromXml.children
     * lists them.
     */
    private static Element child(Element parent, String tag, int index)
    {
        return FinaleFromXml.children(parent, tag).get(index);
    }

    @Test
    public void exportWritesFileInfoAndDirectionsInTheirFonts() throws Exception
    {
        // Font 1 is Arial; there are two staves and one measure; file info 1 and 2 are the title
        // and the composer. Text expression 1 is Allegro in font 1 at size 14, and 2 is f in font
        // 0 at size 24; both are placed in measure 1 on staff 1, at incis 0 and 1.
        Pdk pdk = Pdk.open(write("version FIN_2012\nother OT_FONT_INFO 1 0 fontName=Arial\nstaff 1\nstaff 2\n"
            + "other OT_MEASURE_SPEC 1 0\ntext TX_FILE_INFO 1 text=" + q("Sonata in G")
            + "\ntext TX_FILE_INFO 2 text=" + q("Anna Berg")
            + "\ntext TX_TEXT_EXPRESSION 1 text=" + q("^font(1)^size(14)^efx(0)Allegro")
            + "\ntext TX_TEXT_EXPRESSION 2 text=" + q("^font(0)^size(24)^efx(0)f")
            + "\nother OT_TEXT_BLOCK 1 0 textID=1 textTag=TX_TEXT_EXPRESSION"
            + "\nother OT_TEXT_BLOCK 2 0 textID=2 textTag=TX_TEXT_EXPRESSION"
            + "\nother OT_TEXT_EXPRESSION 1 0 textIDKey=1\nother OT_TEXT_EXPRESSION 2 0 textIDKey=2"
            + "\nother OT_SCORE_EXPRESSION 1 0 dynumber=1 staffAssign=1"
            + "\nother OT_SCORE_EXPRESSION 1 1 dynumber=2 staffAssign=1\n"));
        File f = tmp.newFile("out.musicxml");
        new FinaleToXml(pdk).export(f);
        Element score = TestFiles.parse(f);

        assertEquals("work", DomTools.getFirstChild(score).getTagName());
        assertEquals("Sonata in G", child(child(score, "work", 0), "work-title", 0).getTextContent());
        Element composer = child(child(score, "identification", 0), "creator", 0);
        assertEquals("composer", composer.getAttribute("type"));
        assertEquals("Anna Berg", composer.getTextContent());
        // the name's display has text, which RawText writes in an element of a hidden (empty) name: reported, so the
        // part-name stays empty
        assertEquals("", child(child(child(score, "part-list", 0), "score-part", 0), "part-name", 0).getTextContent());

        Element measure = child(child(score, "part", 0), "measure", 0);
        List<Element> directions = FinaleFromXml.children(measure, "direction");
        // The two score expressions become two directions of part 1's first measure, in inci
        // order.
        assertEquals(2, directions.size());
        Element words = child(child(directions.get(0), "direction-type", 0), "words", 0);
        assertEquals("Allegro", words.getTextContent());
        // Font 1 is looked up in the font table, and the size is the one from ^size(14).
        assertEquals("Arial", words.getAttribute("font-family"));
        assertEquals("14", words.getAttribute("font-size"));
        // the default music font's character is its symbol
        Element dynamics = child(child(directions.get(1), "direction-type", 0), "dynamics", 0);
        assertEquals("f", DomTools.getFirstChild(dynamics).getTagName());
        // Both expressions are assigned to staff 1, so part 2's measure gets no direction.
        assertTrue(FinaleFromXml.children(child(child(score, "part", 1), "measure", 0), "direction").isEmpty());
    }

    @Test
    public void importKeepsFileInfoWhileCreditsAndDirectionsGiveNothing() throws Exception
    {
        Pdk pdk = new Pdk(Version.FIN_2012);
        // One part with a name, a name display, an abbreviation and a rest, plus a credit and two
        // directions: words placed above, and an f dynamic with its sound.
        File f = write("<?xml version=\"1.0\"?><score-partwise version=\"3.0\">"
            + "<work><work-title>Sonata in G</work-title></work><identification>"
            + "<creator type=\"composer\">Anna Berg</creator><rights>(c) Anna Berg</rights></identification>"
            + "<credit page=\"1\"><credit-words default-x=\"600\" default-y=\"1500\">Sonata in G</credit-words></credit>"
            + "<part-list><score-part id=\"P1\"><part-name>Flute</part-name><part-name-display>"
            + "<display-text>Flute in G</display-text></part-name-display><part-abbreviation>Fl.</part-abbreviation>"
            + "</score-part></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>2</divisions></attributes>"
            + "<direction placement=\"above\"><direction-type><words>Allegro</words></direction-type></direction>"
            + "<direction><direction-type><dynamics><f/></dynamics></direction-type><sound dynamics=\"106\"/>"
            + "</direction><note><rest/><duration>4</duration></note></measure></part></score-partwise>");
        assertTrue(new FinaleFromXml(pdk).importFile(f));
        Version v = pdk.getVersion();
        assertEquals("Sonata in G", RawText.getFileInfo(pdk, v, RawText.FileInfoID.TITLE));
        assertEquals("Anna Berg", RawText.getFileInfo(pdk, v, RawText.FileInfoID.COMPOSER));
        assertEquals("(c) Anna Berg", RawText.getFileInfo(pdk, v, RawText.FileInfoID.COPYRIGHT));
        // InputText finds a credit's texts by a hidden (empty) name: none, so no page text; Direction finds no
        // direction-type by its hidden name, so no direction has text and none gives an expression
        assertFalse(new PageText(pdk, v).next((short) 0, (short) 0));
        // the part's name comes through its display, whose texts NameDisplay finds by hidden names: none; its
        // abbreviation, which has no display, is the staff's as it is
        StaffSpec staff = new StaffSpec(pdk, v);
        assertTrue(staff.load((short) 1));
        assertEquals(0, staff.getFullNameID());
        RawText abbreviation = new RawText(pdk, v, Extag.TX_TEXT_BLOCK);
        assertTrue(abbreviation.load(staff.getAbbrvNameID()));
        assertEquals("Fl.", abbreviation.getText());
        assertFalse(new TextExpression(pdk, v).next((short) 0));
        assertFalse(new ScoreExpression(pdk, v).next((short) 0, (short) 0));
    }

    @Test
    public void importReusesAnExpressionThroughTheRunsMap() throws Exception
    {
        // Times+New+Roman decodes to Times New Roman as font 1; there is one staff, with measures
        // 1 and 2.
        Pdk pdk = Pdk.open(write("version FIN_2012\n"
            + "other OT_FONT_INFO 1 0 fontName=Times+New+Roman\nstaff 1\n"
            + "other OT_MEASURE_SPEC 1 0\nother OT_MEASURE_SPEC 2 0\n"));
        Version v = pdk.getVersion();
        FontInfo.resetStatics(pdk, v);
        FinaleFromXml importer = new FinaleFromXml(pdk);
        // The elements are built in an empty DOM document, so nothing is parsed and the part
        // element has no children.
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        PartFromXml part = new PartFromXml(importer, xml.createElement("part"), (short) 1);
        for (short measure = 1; measure <= 2; measure++)
        {
            Element words = xml.createElement("words");
            words.setTextContent("Allegro");
            // The words element is given a direction-type parent, which is itself attached to
            // nothing.
            xml.createElement("direction-type").appendChild(words);
            new InputText(words, "above", 0, 0, importer, pdk, v).createAllText(measure, 0, part);
        }
        TextExpression expression = new TextExpression(pdk, v);
        // Only one text expression exists: the search from 0 finds one and the search after it
        // finds none, so the second measure reused the first one's definition.
        assertTrue(expression.next((short) 0));
        assertFalse(expression.next(expression.getCmper()));
        for (short measure = 1; measure <= 2; measure++)
        {
            // Each measure holds one score expression at inci 0 that points to that definition and
            // sits on staff 1.
            ScoreExpression assignment = new ScoreExpression(pdk, v);
            assertTrue(assignment.load(measure, (short) 0));
            assertEquals(expression.getCmper(), assignment.getDynumber());
            assertEquals(1, assignment.getStaffAssign());
        }
    }

    @Test
    public void unknownCaretCommandEndsTheText()
    {
        Pdk pdk = new Pdk(Version.FIN_2012);
        RawText raw = new RawText(pdk, pdk.getVersion(), Extag.TX_TEXT_EXPRESSION);
        // Traced: ^font(1) sets the font, ^^ gives one caret, and Allegro is kept with its space.
        // ^foo(1) is not a known command, so " molto" after it is lost; the parsed text is
        // ^Allegro followed by a space.
        raw.setText("^font(1)^^Allegro ^foo(1) molto");
        // create is asked for location -1, and the number the text got is read back below through
        // getRawTextNumber.
        assertTrue(raw.create((short) -1));
        // the host leaves a command it does not know unparsed, and RawText drops the text from there
        assertEquals("^Allegro ",
            RawText.getParsedText(pdk, pdk.getVersion(), Extag.TX_TEXT_EXPRESSION, raw.getRawTextNumber()));
    }
}
