/*
 * Checks how barlines, repeats and endings go through export and import. exportReports builds a
 * two-staff, four-measure document with or without repeat records, exports it and collects each
 * part's measures, so the first test can compare the report counts of the two runs. The second
 * test saves measure records with barline and repeat bits, imports a file that marks repeats and
 * endings, and checks that each measure is reset and that no repeat, ending or settings record is
 * created.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class BarlinesTest
{
    /**
     * Gives each test a fresh folder, deleted afterwards, for the files it writes and parses.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates measure record n with barline bits 16, the value the import test expects for a plain
     * barline, and the three repeat flags as given. The returned spec is already created, so a
     * caller that changes it must save again.
     */
    private MeasureSpec measure(Pdk pdk, int n, boolean forward, boolean ending, boolean backward)
    {
        MeasureSpec spec = new MeasureSpec(pdk, pdk.getVersion());
        spec.setBarlineBits((short) 16);
        spec.setForRepBar(forward);
        spec.setBarEnding(ending);
        spec.setBackRepBar(backward);
        spec.create((short) n);
        return spec;
    }

    private int exportReports(boolean withRepeats, List<List<Element>> parts) throws Exception
    // Exports a document of two staves and four measures (|: 1 | [1. 2 :| [2. 3 | 4); answers the reports written.
    {
        // Each call uses a fresh Pdk, so the two runs of the first test share no records.
        Pdk pdk = new Pdk(Version.FIN_2012);
        pdk.addStaff();
        pdk.addStaff();
        // Without repeats all four measures are plain; with them, measure 1 opens a forward
        // repeat, measure 2 starts an ending and closes with a backward repeat, and measure 3
        // starts the second ending.
        measure(pdk, 1, withRepeats, false, false);
        measure(pdk, 2, false, withRepeats, withRepeats);
        measure(pdk, 3, false, withRepeats, false);
        measure(pdk, 4, false, false, false);
        if (withRepeats)
        {
            // One ending record for each ending measure, with a single pass: n - 1 gives pass 1 on
            // measure 2 and pass 2 on measure 3.
            for (int n = 2; n <= 3; n++)
            {
                EndingRepeat ending = new EndingRepeat(pdk, pdk.getVersion());
                ending.setNumTotalPasses((short) 1);
                ending.setMultiTotalPasses(0, (short) (n - 1));
                ending.create((short) n);
            }
            // The backward repeat record goes on measure 2, matching that measure's flag.
            new BackwardRepeat(pdk, pdk.getVersion()).create((short) 2);
        }
        File f = tmp.newFile();
        // With true, reportsOf exports the document to f and answers the reports raised; only
        // their count is kept, and the file is parsed next.
        int reports = TestFiles.reportsOf(pdk, f, true).length;
        Element score = TestFiles.parse(f);
        // Adds one list per part, each holding that part's measure elements in order.
        for (Element part : FinaleFromXml.children(score, "part"))
            parts.add(FinaleFromXml.children(part, "measure"));
        // No barline element is written in either run, so the repeats leave no barline in the
        // file.
        assertEquals(0, score.getElementsByTagName("barline").getLength());
        return reports;
    }

    @Test
    public void exportReportsEachMeasureWithARepeatOrEndingAndKeepsTheMeasure() throws Exception
    {
        // With its element names empty, Barlines fails to create the barline element of each measure that needs one
        // (createElement("")): the forward repeat, the ending with the backward repeat, the second ending, in each
        // of the two parts. The plain measure needs the run's settings (its thin barline's width) and passes.
        List<List<Element>> plain = new ArrayList<List<Element>>();
        List<List<Element>> repeats = new ArrayList<List<Element>>();
        // Both runs share the same plain content, so their common reports cancel in the
        // difference.
        assertEquals(6, exportReports(true, repeats) - exportReports(false, plain));
        // Two staves give two parts, and each keeps all four measures numbered 1 to 4, so a
        // reported barline does not drop its measure.
        assertEquals(2, repeats.size());
        for (List<Element> measures : repeats)
        {
            assertEquals(4, measures.size());
            for (int n = 0; n < 4; n++)
                assertEquals("" + (n + 1), measures.get(n).getAttribute("number"));
        }
    }

    @Test
    public void importResetsBarlinesAndCreatesNoRepeatRecords() throws Exception
    {
        // The measure records exist with a final barline and repeat bits; the import of |: 1 | [1. 2 :| [2. 3 | 4
        // finds no barline element by its empty names, so each measure gets a plain barline (16), no repeat bits and
        // no repeat flags; no ending or repeat record is created, and no poll was used, so the document's repeat
        // styles (Settings70, Settings71) are not written (with no votes the back-to-back winner would be thick).
        Pdk pdk = new Pdk(Version.FIN_2012);
        // No staff is added here. The records exist before the import so the test can see that
        // import overwrites them: barline bits 80 and repeat bits 3 differ from what import must
        // leave.
        for (int n = 1; n <= 4; n++)
        {
            MeasureSpec spec = measure(pdk, n, false, false, false);
            spec.setBarlineBits((short) 80);
            spec.setReptBits((short) 3);
            spec.save();
        }
        // The left and right barline openings are shared by the measures below; measure 3's ending
        // carries text and measure 2's repeat a times count, and the checks show neither has any
        // effect.
        String left = "<barline location=\"left\">";
        String right = "<barline location=\"right\">";
        File f = TestFiles.write(tmp.newFile(),
            "<score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/></part-list><part id=\"P1\">"
            + "<measure number=\"1\">" + left + "<bar-style>heavy-light</bar-style><repeat direction=\"forward\"/>"
            + "</barline></measure>"
            + "<measure number=\"2\">" + left + "<ending number=\"1\" type=\"start\"/></barline>" + right
            + "<bar-style>light-heavy</bar-style><ending number=\"1\" type=\"stop\"/>"
            + "<repeat direction=\"backward\" times=\"3\"/></barline></measure>"
            + "<measure number=\"3\">" + left + "<ending number=\"2\" type=\"start\">Last</ending></barline>" + right
            + "<ending number=\"2\" type=\"discontinue\"/></barline></measure>"
            + "<measure number=\"4\"/></part></score-partwise>");
        // importFile still answers true: the unmatched barline elements do not make the import
        // fail.
        assertTrue(new FinaleFromXml(pdk).importFile(f));
        for (short n = 1; n <= 4; n++)
        {
            MeasureSpec spec = new MeasureSpec(pdk, pdk.getVersion());
            assertTrue(spec.load(n));
            assertEquals(16, spec.getBarlineBits());
            assertEquals(0, spec.getReptBits());
            assertFalse(spec.isForRepBar() || spec.isBackRepBar() || spec.isBarEnding());
            // The stored barline XML stays empty, so nothing of the file's barline elements is
            // kept.
            assertEquals("", spec.getXmlBarline());
            assertFalse(new EndingRepeat(pdk, pdk.getVersion()).load(n));
            assertFalse(new EndingRepeatText(pdk, pdk.getVersion()).load(n));
            assertFalse(new BackwardRepeat(pdk, pdk.getVersion()).load(n));
        }
        // Import adds no measure beyond the four in the file.
        assertFalse(new MeasureSpec(pdk, pdk.getVersion()).load((short) 5));
        assertFalse(new Settings70(pdk).load());
        assertFalse(new Settings71(pdk).load());
    }
}
