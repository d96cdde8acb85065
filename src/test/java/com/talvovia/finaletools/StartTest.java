/*
 * Checks that a document and MusicXML map onto each other at the level of staves and measures.
 * Exporting two staves with three measure records must give a partwise 3.0 score with parts P1 and
 * P2, each holding measures 1 to 3. Importing a partwise score must add one staff per score-part
 * and enough measures for its longest part, and must carry on past a divisions value that is not a
 * number. A file that is not well-formed, or is timewise, must add nothing.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class StartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts from its own empty FIN_2012
     * document.
     */
    private final Pdk pdk = new Pdk(Version.FIN_2012);

    /**
     * The bad-file test swaps partwise for timewise in this text to build a timewise score.
     */
    private static final String DOCTYPE = "<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.0 Partwise//EN\""
        + " \"http://www.musicxml.org/dtds/partwise.dtd\">";

    private File write(String xml) throws Exception
    {
        return TestFiles.write(tmp.newFile(), xml);
    }


    /**
     * Whether the document holds a measure record numbered n; a fresh MeasureSpec is loaded for
     * each call.
     */
    private boolean measure(int n)
    {
        return new MeasureSpec(pdk, pdk.getVersion()).load((short) n);
    }

    @Test
    public void exportWritesPartPerStaffAndMeasurePerRecord() throws Exception
    {
        pdk.addStaff();
        pdk.addStaff();
        // Measure records 1 to 3 and no other data, so every part must come out with exactly these
        // three measures.
        for (int n = 1; n <= 3; n++)
            new MeasureSpec(pdk, pdk.getVersion()).create((short) n);
        File f = tmp.newFile("out.musicxml");
        new FinaleToXml(pdk).export(f);
        Element score = TestFiles.parse(f);
        assertEquals("score-partwise", score.getTagName());
        assertEquals("3.0", score.getAttribute("version"));
        List<Element> scoreParts = FinaleFromXml.children(DomTools.getFirstChild(score, "part-list"), "score-part");
        List<Element> parts = FinaleFromXml.children(score, "part");
        assertEquals(2, scoreParts.size());
        assertEquals(2, parts.size());
        for (int i = 0; i < 2; i++)
        {
            assertEquals("P" + (i + 1), scoreParts.get(i).getAttribute("id"));
            assertEquals("P" + (i + 1), parts.get(i).getAttribute("id"));
            List<Element> measures = FinaleFromXml.children(parts.get(i), "measure");
            assertEquals(3, measures.size());
            for (int n = 0; n < 3; n++)
                assertEquals("" + (n + 1), measures.get(n).getAttribute("number"));
        }
    }

    @Test
    public void importAddsStavesAndMeasuresAndGoesOnPastABadItem() throws Exception
    {
        // Opens a measure whose attributes start with divisions; part A's first measure gets 4 and
        // staff-details, while part B's second measure gets the text x, which is not a number.
        String m = "<measure><attributes><divisions>";
        File f = write("<?xml version=\"1.0\"?>" + DOCTYPE + "<score-partwise version=\"3.0\"><part-list>"
            + "<score-part id=\"A\"/><score-part id=\"B\"/></part-list>"
            + "<part id=\"A\">" + m + "4</divisions><staff-details><staff-lines>1</staff-lines>"
            + "<staff-size>75</staff-size></staff-details></attributes></measure><measure/></part>"
            + "<part id=\"B\"><measure/>" + m + "x</divisions></attributes></measure><measure/></part>"
            + "</score-partwise>");
        FinaleFromXml in = new FinaleFromXml(pdk);
        assertTrue(in.importFile(f));
        assertEquals(30, in.getImportVersion());
        assertEquals(1, pdk.slotToInst((short) 1));
        assertEquals(2, pdk.slotToInst((short) 2));
        assertEquals(0, pdk.slotToInst((short) 3));
        // Part A has two measures and part B three, so the import makes measures 1 to 3 and no
        // more.
        assertTrue(measure(1) && measure(2) && measure(3));
        assertFalse(measure(4));

        // Part A is converted again on its own as staff 1, to read back what it took from its
        // measures.
        PartFromXml part = new PartFromXml(in, DomTools.getFirstChild(TestFiles.parse(f), "part"), (short) 1);
        part.convert();
        assertEquals(4, part.getDivisions());
        assertEquals(2, part.getFinaleMeasure());
        assertEquals(1, part.getStaffLines(1));
        // Only the first staff's line count is set in the score, to 1; the second, which the score
        // never sets, answers 5.
        assertEquals(5, part.getStaffLines(2));
        assertEquals(75, part.getInstStaffPercent((short) 1));
    }

    @Test
    public void importOfBadFileAddsNothing() throws Exception
    {
        // The score-part element is never closed, so the text is not well-formed XML and the
        // import answers false.
        assertFalse(new FinaleFromXml(pdk).importFile(write("<score-partwise><part-list><score-part id=\"A\">")));
        assertFalse(new FinaleFromXml(pdk).importFile(write(DOCTYPE.replace("partwise", "timewise")
            + "<score-timewise><part-list><score-part id=\"A\"/></part-list><part id=\"A\"><measure/></part>"
            + "</score-timewise>")));
        // Neither failed import left a staff, a measure record or a font record behind.
        assertEquals(0, pdk.slotToInst((short) 1));
        assertFalse(new MeasureSpec(pdk, pdk.getVersion()).next((short) 0));
        assertFalse(new FontInfo(pdk, pdk.getVersion()).next((short) 0));
    }
}
