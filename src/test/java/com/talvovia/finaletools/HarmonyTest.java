/*
 * Tests chord symbols through export, import and playback lookup. The helpers create chord records
 * on staff 1 of measure 1 and one suffix record per character. The export test then counts the
 * reports the chords add and reads back the one harmony element written. The import test reads a
 * three-harmony file and checks each placement, and the last test opens a text document of suffix
 * and playback records and checks what Harmony loads from it.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class HarmonyTest
{
    /**
     * A fresh folder per test for the exported and imported files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void chord(Pdk pdk, int edus, String step, int alter, int suffix, boolean minor)
    {
        // Each chord goes on staff 1 at the given EDU offset, with root step, alteration, suffix
        // number and minor flag; a failed create fails the test at once.
        ChordAssign a = new ChordAssign(pdk);
        a.setStaff((short) 1);
        a.setEdus(edus);
        a.setRootStep(step);
        a.setRootAlter((short) alter);
        a.setSuffix((short) suffix);
        a.setMinor(minor);
        assertTrue(a.create((short) 1, (short) -1));
    }

    private static void suffix(Pdk pdk, String text)
    // the suffix 1, a character an inci
    {
        // Each character becomes its own suffix record, created with the same arguments, so "maj7"
        // makes four records.
        for (int i = 0; i < text.length(); i++)
        {
            ChordSuffix s = new ChordSuffix(pdk, pdk.getVersion());
            s.setSymbol(text.charAt(i));
            assertTrue(s.create((short) 1, (short) -1));
        }
    }

    @Test
    public void exportWritesTheRootAndWhatHarmonyGivesAndReportsTheTriads() throws Exception
    {
        Pdk pdk = new Pdk(Version.FIN_2012);
        pdk.addStaff();
        new MeasureSpec(pdk, pdk.getVersion()).create((short) 1);
        // Font record 3 names the Chords font at size 14; the harmony's font attributes are read
        // from it.
        DefaultFontPrefs chordFont = new DefaultFontPrefs(pdk, pdk.getVersion(), pdk.fontNameToNum("Chords"), (short) 14);
        chordFont.create((short) 3);
        File f = tmp.newFile("out.musicxml");
        // Counted before any chord exists, so the later count isolates the chords' reports; the
        // same file is exported again below.
        int before = TestFiles.reportsOf(pdk, f, true).length;
        // The suffix records come first, so chords with suffix 1 find them.
        suffix(pdk, "maj7");
        chord(pdk, 0, "B", -1, 1, false);        // suffixed
        chord(pdk, 0, "C", 0, 0, false);        // major
        chord(pdk, 1024, "D", 0, 0, true);        // minor
        chord(pdk, 2048, "E", 1, 1, false);        // suffixed, after the start
        // The triads' intervals are not in Harmony's (hidden) table: their name is null and toXml fails; the offset
        // element's name is hidden, so the chord after the start fails too. Each is reported on its own.
        assertEquals(before + 3, TestFiles.reportsOf(pdk, f, true).length);

        // The chords were all placed in the first part's first measure.
        Element measure = DomTools.getFirstChild(DomTools.getFirstChild(TestFiles.parse(f), "part"), "measure");
        List<Element> harmonies = FinaleFromXml.children(measure, "harmony");
        // Of the four chords only the suffixed one at the start is written; the three reported
        // ones give no harmony element.
        assertEquals(1, harmonies.size());
        Element harmony = harmonies.get(0);
        // the suffix text is not in Harmony's suffix table and it has no playback: no kind is written, only the chord
        // font where it differs from the word font
        assertEquals(1, DomTools.getElementChildCount(harmony));
        Element root = DomTools.getFirstChild(harmony, "root");
        // The step and the alteration -1 are those given to the first chord, written as text.
        assertEquals("B", DomTools.getFirstChild(root, "root-step").getTextContent());
        assertEquals("-1", DomTools.getFirstChild(root, "root-alter").getTextContent());
        // Both attributes come from font record 3.
        assertEquals("Chords", harmony.getAttribute("font-family"));
        assertEquals("14", harmony.getAttribute("font-size"));
    }

    @Test
    public void importCreatesAPlacementForEachHarmonyAndNoSuffix() throws Exception
    {
        // Two divisions per quarter. The file holds a B-flat minor at the start, a D dominant with
        // an added and a subtracted degree and an offset of 1, and a harmony with a function but
        // no root.
        File f = TestFiles.write(tmp.newFile("in.musicxml"),
            "<score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/></part-list><part id=\"P1\">"
            + "<measure><attributes><divisions>2</divisions></attributes>\n"
            + "<harmony><root><root-step>B</root-step><root-alter>-1</root-alter></root><kind>minor</kind></harmony>\n"
            + "<note><unpitched/><duration>2</duration><type>quarter</type></note>\n"
            + "<harmony><root><root-step>D</root-step></root><kind text=\"7\">dominant</kind>"
            + "<degree><degree-value>9</degree-value><degree-alter>-1</degree-alter><degree-type>add</degree-type>"
            + "</degree><degree print-object=\"no\"><degree-value>5</degree-value><degree-alter>0</degree-alter>"
            + "<degree-type>subtract</degree-type></degree><offset>1</offset></harmony>\n"
            + "<harmony><function>V</function><kind>major</kind></harmony>\n"
            + "</measure></part></score-partwise>");
        Pdk pdk = new Pdk(Version.FIN_2012);
        // With false, reportsOf imports f into pdk; the reports themselves are not checked here.
        TestFiles.reportsOf(pdk, f, false);
        ChordAssign a = new ChordAssign(pdk);
        // load takes the measure and the placement's index in it, 0 for the first harmony.
        assertTrue(a.load((short) 1, (short) 0));
        assertEquals("B", a.getRootStep());
        assertEquals(-1, a.getRootAlter());
        assertTrue(a.isMinor());
        assertEquals(0, a.getEdus());
        assertEquals(1, a.getStaff());
        // Harmony.createSuffix finds no kind under its hidden tag name: the suffix text is empty, none is created
        assertEquals(-1, a.getSuffix());
        // The dominant chord loads as not minor, and its degrees give it no suffix either.
        assertTrue(a.load((short) 1, (short) 1));
        assertEquals("D", a.getRootStep());
        assertFalse(a.isMinor());
        // DurationFilter's names are hidden: it accepts no note, so only the offset (1 of 2 divisions) counts
        assertEquals(512, a.getEdus());
        assertEquals(-1, a.getSuffix());
        // a harmony with no root is reported and gives no placement
        assertFalse(a.load((short) 1, (short) 2));
        // next from (0, 0) finds no suffix record at all, so no harmony made one.
        assertFalse(new ChordSuffix(pdk, pdk.getVersion()).next((short) 0, (short) 0));
    }

    @Test
    public void playbackValuesAreLookedUpByTheirIntervals() throws Exception
    {
        // A text document: two suffix records for suffix 1 and six playback records for it, one
        // interval each.
        File doc = TestFiles.write(tmp.newFile("chord.doc"),
            "other OT_CHORD_SUFFIX 1 0 symbol=49\nother OT_CHORD_SUFFIX 1 1 symbol=51\n"
            + "other OT_CHORD_PLAYBACK 1 0 value=-12\nother OT_CHORD_PLAYBACK 1 1 value=-8\n"
            + "other OT_CHORD_PLAYBACK 1 2 value=-5\nother OT_CHORD_PLAYBACK 1 3 value=-2\n"
            + "other OT_CHORD_PLAYBACK 1 4 value=2\nother OT_CHORD_PLAYBACK 1 5 value=9\n");
        // Pdk.open reads these records into a document for Harmony to load.
        Pdk pdk = Pdk.open(doc);
        Harmony h = new Harmony(pdk, pdk.getVersion());
        // the suffix text is not in the (hidden) suffix table: its playback intervals are looked up, and are not found
        assertFalse(h.loadFromFinale((short) 1, false));
        // The values come back in record order even though the lookup answered false.
        assertArrayEquals(new int[] { -12, -8, -5, -2, 2, 9 }, h.getValues());
        // An empty name and suffix name mark the lookup that found nothing for a suffix.
        assertEquals("", h.getName());
        assertEquals("", h.getSuffixName());
        // no suffix: the minor triad's intervals, also not in the table
        assertTrue(h.loadFromFinale((short) 0, true));
        // The same Harmony is reused: the second load replaces the six values with the triad's
        // three.
        assertArrayEquals(new int[] { -12, -9, -5 }, h.getValues());
        // For the triad the name is null, not empty, while load answers true.
        assertNull(h.getName());
    }
}
