/*
 * Covers the part list in both directions: part groups and MIDI data, multimeasure rests, the
 * compressed .mxl package and credit images. Documents are text files that start with a version
 * line and list staves and records, opened with Pdk.open. Exports are written into the temporary
 * folder and parsed back to their root Element. Imports read a MusicXML string wrapped in
 * score-partwise. Each test exports from one document, then imports into a fresh or newly opened
 * one and reads back the records it made.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PartListTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static short s(int v)
    {
        return (short) v;
    }

    private File write(String name, String text) throws Exception
    {
        return TestFiles.write(new File(tmp.getRoot(), name), text);
    }

    private Pdk open(String lines) throws Exception
    {
        // Every text document here starts with the FIN_2012 version line, so callers pass only the
        // staff and record lines.
        return Pdk.open(write("in.doc", "version FIN_2012\n" + lines));
    }

    private Element export(Pdk pdk, String name) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        new FinaleToXml(pdk).export(f);
        return TestFiles.parse(f);
    }


    /**
     * Wraps the given part-list and parts in a score-partwise root, imports them into pdk and
     * returns that same pdk so a call can be chained onto open.
     */
    private Pdk importXml(Pdk pdk, String parts) throws Exception
    {
        assertTrue(new FinaleFromXml(pdk).importFile(write("in.musicxml", "<score-partwise version=\"3.0\">" + parts
            + "</score-partwise>")));
        return pdk;
    }

    /**
     * Follows a slash-separated path of first children and returns null as soon as a step is
     * missing. A test can then assert that an element is absent without its own null checks.
     */
    private static String text(Element parent, String path)
    {
        for (String tag : path.split("/"))
            parent = parent == null ? null : DomTools.getFirstChild(parent, tag);
        return parent == null ? null : parent.getTextContent();
    }

    @Test
    public void partGroupsAndMidiBothWays() throws Exception
    {
        // Group 1 spans staves 1 to 3 and group 2 spans staves 2 to 3 with a bracket. Group 3
        // starts in measure 4, past the single measure the document has.
        Pdk pdk = open("staff 1\nstaff 2\nstaff 3\nother OT_MEASURE_SPEC 1 0\n"
            + "other OT_GROUP_SPEC 0 1 startInst=1 endInst=3 startMeas=1\n"
            + "other OT_GROUP_SPEC 0 2 startInst=2 endInst=3 startMeas=1 bracket=2\n"
            + "other OT_GROUP_SPEC 0 3 startInst=2 endInst=2 startMeas=4\n"
            + "other XOT_FIN_PATCH 1 0 patchAndPatchType1=296 bankData1=517\n");
        Element partList = DomTools.getFirstChild(export(pdk, "out.musicxml"), "part-list");
        StringBuilder items = new StringBuilder();
        // Records each child of part-list in document order: a score-part as its id, a part-group
        // as its type followed by its number.
        for (Node n = partList.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
            {
                Element e = (Element) n;
                items.append(e.hasAttribute("id") ? e.getAttribute("id") : e.getAttribute("type") + e.getAttribute("number"));
                items.append(' ');
            }
        // Groups open before their first part and close after their last, the inner group closing
        // first. Group 3 produces no entry at all.
        assertEquals("start1 P1 start2 P2 P3 stop2 stop1 ", items.toString());
        Element p1 = DomTools.getFirstChild(partList, "score-part");
        // The score-instrument and midi-instrument share one id, built from the part id and the
        // instrument index.
        assertEquals("P1-I1", DomTools.getFirstChild(p1, "score-instrument").getAttribute("id"));
        assertEquals("P1-I1", DomTools.getFirstChild(p1, "midi-instrument").getAttribute("id"));
        // The raw patch words 296 and 517 are written as bank 262 and program 41.
        assertEquals("262", text(p1, "midi-instrument/midi-bank"));
        assertEquals("41", text(p1, "midi-instrument/midi-program"));
        // Staff 2 has no patch record, so its score-part has no midi-instrument.
        assertNull(DomTools.getFirstChild(FinaleFromXml.children(partList, "score-part").get(1), "midi-instrument"));

        // A fresh document that already has one staff and two instrument names before the import.
        pdk = new Pdk(Version.FIN_2012);
        pdk.addStaff();
        for (int c = 1; c <= 2; c++)
            assertTrue(new InstDefinitionName(pdk, Version.FIN_2012).create(s(c)));
        importXml(pdk, "<part-list><score-part id=\"A\"><score-instrument id=\"A1\"><instrument-sound>x.y"
            + "</instrument-sound></score-instrument><midi-instrument id=\"A1\"><midi-bank>262</midi-bank>"
            + "<midi-program>41</midi-program></midi-instrument></score-part><score-part id=\"B\"/></part-list>"
            + "<part id=\"A\"><measure/></part><part id=\"B\"><measure><attributes><staves>3</staves></attributes>"
            + "</measure></part>");
        assertFalse(pdk.isFullVersion());
        FinPatch patch = new FinPatch(pdk);
        // Part A follows the existing staff, so its patch is under cmper 2. Bank 262 and program
        // 41 turn back into the raw words 0x0128 (296) and 0x0205 (517) that the export started
        // from.
        assertTrue(patch.load(s(2), s(0)));
        assertEquals(0x0128, patch.getPatchAndPatchType(0));
        assertEquals(0x0205, patch.getBankData(0));
        // Part B has no midi-instrument, so no patch is made for it.
        assertFalse(patch.load(s(3), s(0)));
        // Slot 5 maps to instrument 5 in this document.
        assertEquals(5, pdk.slotToInst(s(5)));
        MultiStaffInstGroup group = new MultiStaffInstGroup(pdk);
        // Part B's three staves form a group of staves 3, 4 and 5, after staff 1 and part A's
        // staff 2.
        assertTrue(group.load(s(1)));
        assertEquals(3, group.getStaffNum1());
        assertEquals(4, group.getStaffNum2());
        assertEquals(5, group.getStaffNum3());
        InstDefinitionName name = new InstDefinitionName(pdk, Version.FIN_2012);
        assertTrue(name.load(s(1)));
        // After the import only the instrument name with cmper 1 is left.
        assertFalse(name.next(s(1)));
    }

    @Test
    public void multimeasureRestsBothWays() throws Exception
    {
        // Rest 1 stops before measure 3, so it covers two measures. Rest 3 stops before measure 4,
        // so it covers measure 3 alone.
        Pdk pdk = open("staff 1\nother OT_MEASURE_SPEC 1 0\nother OT_MEASURE_SPEC 2 0\nother OT_MEASURE_SPEC 3 0\n"
            + "other OT_MULTIMEASURE_REST 1 0 stopBefore=3\nother OT_MULTIMEASURE_REST 3 0 stopBefore=4\n");
        List<String> rests = new ArrayList<String>();
        Element part = DomTools.getFirstChild(export(pdk, "out.musicxml"), "part");
        for (Element measure : FinaleFromXml.children(part, "measure"))
            rests.add(text(measure, "attributes/measure-style/multiple-rest"));
        // Only a rest over more than one measure gets a multiple-rest element, on its first
        // measure. A measure inside a rest, or under a one-measure rest, gets none.
        assertEquals(Arrays.asList("2", null, null), rests);

        // The settings record gives shape 7 and flag 1. The rest already at measure 9 shows what
        // the import does to rests that were there before.
        pdk = importXml(open("other OT_SETTINGS_25 0 0 shape=7 flag=1\nother OT_MULTIMEASURE_REST 9 0 stopBefore=12\n"),
            "<part-list><score-part id=\"A\"/></part-list><part id=\"A\"><measure/><measure><attributes>"
            + "<measure-style><multiple-rest>3</multiple-rest></measure-style></attributes></measure></part>");
        MultimeasureRest rest = new MultimeasureRest(pdk);
        assertTrue(rest.next(s(0)));
        // The three-measure rest found in measure 2 stops before measure 2 + 3 = 5.
        assertEquals(2, rest.getCmper());
        assertEquals(5, rest.getStopBefore());
        // Shape and the symbols flag come from the settings record, not from the MusicXML.
        assertEquals(7, rest.getShape());
        assertTrue(rest.isUseSymbols());
        // No rest follows measure 2, so the one that was at measure 9 is gone.
        assertFalse(rest.next(s(2)));
    }

    @Test
    public void mxlExportIsPackageWithContainerScoreAndMetadata() throws Exception
    {
        Pdk pdk = open("staff 1\nother OT_MEASURE_SPEC 1 0\ntext TX_FILE_INFO 1 text=Sonata\n");
        File f = new File(tmp.getRoot(), "score.mxl");
        FinaleToXml exporter = new FinaleToXml(pdk);
        exporter.export(f);
        // The .mxl name makes the exporter write the compressed package, as isSaveAsOsf reports.
        assertTrue(exporter.isSaveAsOsf());
        ZipFile zip = new ZipFile(f);
        List<String> names = new ArrayList<String>();
        for (ZipEntry entry : Collections.list(zip.entries()))
            names.add(entry.getName());
        // The entry order is checked too: container first, then the score, then the metadata.
        assertEquals(Arrays.asList("META-INF/container.xml", "score.xml", "META-INF/metadata.xml"), names);
        Element container = TestFiles.parse(zip.getInputStream(zip.getEntry("META-INF/container.xml")));
        // The container's rootfile points at the score entry inside the package.
        assertEquals("score.xml", DomTools.getFirstChild(DomTools.getFirstChild(container, "rootfiles"), "rootfile")
            .getAttribute("full-path"));
        assertEquals("score-partwise", TestFiles.parse(zip.getInputStream(zip.getEntry("score.xml"))).getTagName());
        Element metadata = TestFiles.parse(zip.getInputStream(zip.getEntry("META-INF/metadata.xml")));
        // The title comes from the file-info text record.
        assertEquals("Sonata", text(metadata, "title"));
        assertEquals("", text(metadata, "key-mode"));
        zip.close();
    }

    @Test
    public void imagesBothWays() throws Exception
    {
        // A file-description record of file type 67 is exported as an image credit.
        Pdk pdk = open("staff 1\nother XOT_FILE_DESC 1 0 path=logo.png fileType=67\n");
        Element score = export(pdk, "out.musicxml");
        Element credit = DomTools.getFirstChild(score, "credit");
        // The credit is placed before part-list in the score.
        assertEquals("part-list", DomTools.nextElementSibling(credit).getTagName());
        Element image = DomTools.getFirstChild(credit, "credit-image");
        assertEquals("logo.png", image.getAttribute("source"));
        assertEquals("", image.getAttribute("type"));

        pdk = importXml(new Pdk(Version.FIN_2012), "<credit><credit-image source=\"a.png\" type=\"image/png\"/>"
            + "</credit><credit><credit-image source=\"b.png\" type=\"\"/></credit><part-list/>");
        FileDesc file = new FileDesc(pdk);
        // Only the second credit gives a file descriptor, and its path is read back as a DOS path.
        assertTrue(file.next(s(0)));
        assertEquals("b.png", file.getPath());
        assertEquals(FileDesc.PathType.DOS_PATH, file.getPathType());
        // No descriptor follows the first one.
        assertFalse(file.next(file.getCmper()));
    }
}
