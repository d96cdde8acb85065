/*
 * Exports smart shapes as MusicXML directions, imports directions back into smart shapes, and
 * checks the Position rules between MusicXML tenths and divisions and Finale EVPUs and EDUs. The
 * export test lays out a custom line with center text and an octave shift across two measures at a
 * page scaling of 80 %. It then reads the direction elements of each measure. The import test
 * reads a bracket with words and an octave shift, then loads the smart shapes, their end points
 * and the line definition made for the bracket. Position is also called directly with worked
 * numbers.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ShapesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String text) throws Exception
    {
        return TestFiles.write(tmp.newFile(), text);
    }

    /**
     * The measure is counted from 1, as in the score.
     */
    private static List<Element> directions(Element part, int measure)
    {
        return FinaleFromXml.children(FinaleFromXml.children(part, "measure").get(measure - 1), "direction");
    }

    // the element in the direction's direction-type number i (from 0)
    private static Element type(Element direction, int i)
    {
        return DomTools.getFirstChild(FinaleFromXml.children(direction, "direction-type").get(i));
    }

    private static String offset(Element direction)
    {
        // The text of the direction's offset element, in divisions.
        return DomTools.getText(DomTools.getFirstChild(direction, "offset"));
    }

    @Test
    public void exportWritesACustomLineAndAnOctaveShiftAcrossTwoMeasures() throws Exception
    {
        // Both shapes run from staff 1, measure 1 to staff 1, measure 2. Each shape line adds its
        // own EDU positions and offsets.
        String end = " startTermSeg.endPt.inst=1 startTermSeg.endPt.meas=1 endTermSeg.endPt.inst=1 endTermSeg.endPt.meas=2";
        Pdk pdk = Pdk.open(write("version FIN_2012\nstaff 1\nother OT_MEASURE_SPEC 1 0\nother OT_MEASURE_SPEC 2 0\n"
            // a page at 80%: the stand-in's measures, laid out at 100%, are 1.25 times larger
            + "other OT_SETTINGS_39 0 0 scorePageScaling=80\ntext TX_SMART_SHAPE 1 text=rit.\n"
            + "other OT_CUSTOM_LINE_DEFINITION_2012 1 0 lineType=0 centerFullTextID=1 centerFullTextVert=12\n"
            + "other OT_SMART_SHAPE 1 0 shapeType=29 ssLineStyleID=1" + end + " startTermSeg.endPtAdj.xoffset=48"
            + " startTermSeg.endPtAdj.yoffset=48 endTermSeg.endPt.eduOrEntry=512 endTermSeg.endPtAdj.yoffset=48\n"
            + "other OT_SMART_SHAPE 2 0 shapeType=5" + end + " startTermSeg.endPt.eduOrEntry=512"
            + " startTermSeg.endPtAdj.yoffset=96 endTermSeg.endPt.eduOrEntry=1024 endTermSeg.endPtAdj.yoffset=96\n"));
        File f = tmp.newFile("out.musicxml");
        new FinaleToXml(pdk).export(f);
        Element part = DomTools.getFirstChild(TestFiles.parse(f), "part");

        List<Element> first = directions(part, 1);
        // Each shape that starts in measure 1 gives one direction there, and the line's text
        // shares the line's direction.
        assertEquals(2, first.size());
        // the line's center text, then the line: its ends and type are hidden words (""), its position in tenths
        // (48 EVPU * 1.25 / 2.4; the text: the ends' average plus the text's 12, scaled)
        Element words = type(first.get(0), 0);
        assertEquals("rit.", DomTools.getText(words));
        assertEquals("31", words.getAttribute("default-y"));
        Element bracket = type(first.get(0), 1);
        assertEquals("bracket", bracket.getTagName());
        assertEquals("start", bracket.getAttribute("type"));
        assertTrue(bracket.hasAttribute("line-end") && bracket.getAttribute("line-end").isEmpty());
        assertFalse(bracket.hasAttribute("line-type"));
        // 48 EVPU * 1.25 / 2.4 = 25 tenths, for both the x and the y offset.
        assertEquals("25", bracket.getAttribute("relative-x"));
        assertEquals("25", bracket.getAttribute("default-y"));
        // The line starts at EDU 0, so no offset element is written.
        assertNull(DomTools.getFirstChild(first.get(0), "offset"));
        Element shift = type(first.get(1), 0);
        assertEquals("octave-shift", shift.getTagName());
        // Shape type 5 is written as a downward shift of size 8.
        assertEquals("down", shift.getAttribute("type"));
        assertEquals("8", shift.getAttribute("size"));
        // 96 EVPU * 1.25 / 2.4 = 50 tenths.
        assertEquals("50", shift.getAttribute("default-y"));
        // Divisions equal EDUs here, so the start at 512 EDUs is written as an offset of 512.
        assertEquals("512", offset(first.get(1)));

        List<Element> second = directions(part, 2);
        assertEquals(2, second.size());
        assertEquals("stop", type(second.get(0), 0).getAttribute("type"));
        // The line ends at EDU 512 of measure 2.
        assertEquals("512", offset(second.get(0)));
        // the stop's size comes from the range the start opened in the octave tracker
        shift = type(second.get(1), 0);
        assertEquals("stop", shift.getAttribute("type"));
        assertEquals("8", shift.getAttribute("size"));
        assertEquals("1024", offset(second.get(1)));
    }

    @Test
    public void importCreatesADashedBracketLineAndAnOctaveShift() throws Exception
    {
        // There are 4 divisions a quarter. The octave shift starts at offset 2 in measure 1, and
        // both shapes end in measure 2.
        File f = write("<?xml version=\"1.0\"?><score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/>"
            + "</part-list><part id=\"P1\"><measure><attributes><divisions>4</divisions></attributes>"
            + "<direction placement=\"above\"><direction-type><words>poco a poco accelerando</words></direction-type>"
            + "<direction-type><bracket type=\"start\" line-end=\"down\" line-type=\"dashed\" default-y=\"20\"/>"
            + "</direction-type></direction>"
            + "<direction placement=\"below\"><direction-type><octave-shift type=\"up\" size=\"8\"/></direction-type>"
            + "<offset>2</offset></direction></measure>"
            + "<measure><direction><direction-type><bracket type=\"stop\" line-end=\"up\"/></direction-type>"
            + "<offset>6</offset></direction>"
            + "<direction><direction-type><octave-shift type=\"stop\" size=\"8\"/></direction-type></direction>"
            + "</measure></part></score-partwise>");
        Pdk pdk = new Pdk(Version.FIN_2012);
        assertTrue(new FinaleFromXml(pdk).importFile(f));

        // the bracket: its preset from the hidden line words, its line from createFromXml, which reads the line's
        // description ("bracket-dashed-down-up-" and the words) past its 30th character as the text of a blank
        // character line
        SmartShape bracket = new SmartShape(pdk, pdk.getVersion());
        assertTrue(bracket.load((short) 1));
        // A bracket whose line-end is down and whose line-type is dashed gives this preset.
        assertEquals(SmartShape.Preset.SOLID_LINE_DOWN2, bracket.getShapeType());
        assertEquals(1, bracket.getStartMeas());
        // The bracket start has no offset, so it starts at EDU 0 of measure 1.
        assertEquals(0, bracket.getStartEduEntry());
        assertEquals(48, bracket.getStartTermSeg().getEndPtAdj().getYoffset());        // default-y 20 * 2.4
        assertEquals(2, bracket.getEndMeas());
        assertEquals(1536, bracket.getEndEduEntry());        // 6 divisions of 4 a quarter
        assertEquals(513, bracket.getStartTermSeg().getCtlPtAdj().getFlag());        // on, over
        CustomLineDefinition line = new CustomLineDefinition(pdk, pdk.getVersion());
        assertTrue(line.load(bracket.getSsLineStyleID()));
        assertEquals(CustomLineDefinition.LineType.CHARACTER, line.getLineType());
        assertEquals(' ', line.getLineChar());
        // The 23 characters of the prefix plus "poco a " make the 30 that are skipped, leaving
        // "poco accelerando".
        assertEquals("poco accelerando", line.getCenterFullText());

        // the octave shift: its description is too short for createFromXml (reported), so it has no line; without
        // default-y its y is the hidden table's default for its placement
        SmartShape shift = new SmartShape(pdk, pdk.getVersion());
        assertTrue(shift.load((short) 2));
        // An octave-shift of type up gives the downward preset.
        assertEquals(SmartShape.Preset.OCTAVE_DOWN, shift.getShapeType());
        // Offset 2 at 4 divisions a quarter is 2 * 1024 / 4 = 512 EDUs.
        assertEquals(512, shift.getStartEduEntry());
        assertEquals(-96, shift.getStartTermSeg().getEndPtAdj().getYoffset());
        assertEquals(257, shift.getStartTermSeg().getCtlPtAdj().getFlag());        // on, under
        assertEquals(2, shift.getEndMeas());
        // The stop has no offset, so the shift ends at EDU 0 of measure 2.
        assertEquals(0, shift.getEndEduEntry());
        // No line style is assigned, so the style id is 0.
        assertEquals(0, shift.getSsLineStyleID());
        // Only two shapes were made.
        assertFalse(shift.load((short) 3));
    }

    @Test
    public void positionRules()
    {
        // staff-relative y in EVPU: default-y plus relative-y (tenths * 2.4), scaled to a staff of 50%
        assertEquals(120, Position.getFinaleY(true, 20, 5, "above", 50, 5));
        // without default-y: the default for the placement; a one-line staff moves it two spaces down
        assertEquals(-132, Position.getFinaleY(false, 20, 5, "below", 100, 1));
        // EDUs: the note's, plus an offset in divisions of 4 a quarter; never before the measure's start
        assertEquals(1024, Position.getFinaleHorzEduOff(256, 3, 4));
        // In the line above, 256 + 3 * 1024 / 4 = 1024. Here 512 - 768 = -256, which is raised to
        // 0.
        assertEquals(0, Position.getFinaleHorzEduOff(512, -3, 4));
    }
}
