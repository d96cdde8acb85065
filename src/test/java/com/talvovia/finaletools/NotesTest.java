/*
 * Checks how notes and rests pass through the MusicXML exporter and importer, and how Duration
 * turns EDU counts and division counts into note types and dots. The export test builds a document
 * with one staff and one measure and counts the reports a bare export gives. It then adds entries
 * and counts again, so only the entries' own reports are compared. The import test reads a small
 * part and walks the records it should have made. The last two tests call Duration directly with
 * worked values.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class NotesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds one entry to staff 1, measure 1, at the given EDU offset and length. The create result
     * is asserted so a failed entry shows up here rather than later as a missing note.
     */
    private static void entry(Pdk pdk, int elapsed, int elldur, boolean rest)
    {
        Entry e = new Entry(pdk);
        e.setStaff((short) 1);
        e.setMeasure((short) 1);
        e.setElapsed(elapsed);
        e.setElldur(elldur);
        e.setRest(rest);
        assertTrue(e.create(-1));
    }

    @Test
    public void exportWritesDivisionsAndReportsEachNoteThatCannotBeWritten() throws Exception
    {
        Pdk pdk = new Pdk(Version.FIN_2012);
        pdk.addStaff();
        new MeasureSpec(pdk, pdk.getVersion()).create((short) 1);
        File f = tmp.newFile("out.musicxml");
        // Counted before any entry exists, so the difference below comes from the three entries
        // alone.
        int before = TestFiles.reportsOf(pdk, f, true).length;
        entry(pdk, 0, 2048, false);
        // 2048 EDUs is a half and 1536 is a quarter plus half of it. The rest starts at 0 + 2048 +
        // 1536 = 3584, right after both notes.
        entry(pdk, 2048, 1536, false);
        entry(pdk, 3584, 512, true);
        // with its hidden strings empty, DomTools.appendDuration cannot name the duration element: each note is
        // reported on its own and left out, and the file is still written
        assertEquals(before + 3, TestFiles.reportsOf(pdk, f, true).length);

        Element measure = DomTools.getFirstChild(DomTools.getFirstChild(TestFiles.parse(f), "part"), "measure");
        Element divisions = DomTools.getFirstChild(DomTools.getFirstChild(measure, "attributes"), "divisions");
        // The part has 1024 divisions a quarter, the same as EDUs a quarter, so durations would be
        // written directly in EDUs.
        assertEquals("1024", divisions.getTextContent());
        // Neither the notes nor the rest appear, and no forward element covers the skipped time.
        assertTrue(FinaleFromXml.children(measure, "note").isEmpty());
        assertTrue(FinaleFromXml.children(measure, "forward").isEmpty());
    }

    @Test
    public void importWalksNotesWithDurationFilterWhichAcceptsNone() throws Exception
    {
        File f = TestFiles.write(tmp.newFile("in.musicxml"),
            "<score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/></part-list><part id=\"P1\">"
            + "<measure>\n<attributes><divisions>2</divisions></attributes>\n"
            + "<direction><direction-type><words>dolce</words></direction-type></direction>\n"
            + "<note><unpitched/><duration>2</duration><type>quarter</type><notehead>x</notehead></note>\n"
            + "<note><unpitched/><duration>3</duration><type>quarter</type><dot/></note>\n"
            + "<note><rest/><duration>1</duration><type>eighth</type></note>\n</measure></part></score-partwise>");
        Pdk pdk = new Pdk(Version.FIN_2K8);
        assertTrue(new FinaleFromXml(pdk).importFile(f));
        // Measure 1 must exist after import for the entry walk below to mean anything.
        assertTrue(new MeasureSpec(pdk, pdk.getVersion()).load((short) 1));
        // DurationFilter's element names are hidden and empty: it rejects every element, so no note gives an entry
        assertFalse(new Entry(pdk).next(0));
        // No notehead modification is stored either, although the first note asks for an x
        // notehead.
        assertFalse(new NoteheadMods(pdk, pdk.getVersion()).next(0, (short) 0));
    }

    @Test
    public void dotsComeFromTheEdusAndAddHalvesOfTheType()
    {
        Duration d = new Duration(new Pdk(Version.FIN_2012));
        // 1536 = 1024 + 512, a quarter plus half of it, so there is one dot.
        assertFalse(d.parse(1536));
        assertEquals(1, d.getDots());
        assertEquals("", d.getType());
        // 3584 = 2048 + 1024 + 512, a half with two dots.
        d.parse(3584);
        assertEquals(2, d.getDots());
        // 1000 is not a type plus a run of halves, so the dot count is -1.
        d.parse(1000);
        assertEquals(-1, d.getDots());
        // the one type name left, "", is the long: 16384 + 8192 + 4096
        assertEquals(28672, Duration.symbolicEdus("", 2));
        assertFalse(d.parse("quarter", 1));
        // A type name the table does not hold leaves the EDU count at 0.
        assertEquals(0, d.getEdus());
    }

    @Test
    public void edusFromDivisions()
    {
        // 3 divisions at 2 a quarter is 1.5 quarters, and 1.5 * 1024 = 1536.
        assertEquals(1536, Duration.getEdus(3, 2));
        // 1024 / 3 = 341.33, truncated to 341.
        assertEquals(341, Duration.getEdus(1, 3));
        // Zero divisions a quarter gives 0 instead of a division by zero.
        assertEquals(0, Duration.getEdus(5, 0));
    }
}
