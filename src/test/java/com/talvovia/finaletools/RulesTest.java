/*
 * Checks rules that records, font allocation and scaling rely on, through the methods that apply
 * them. The tests cover staff lists filtered to a range of staves, chord suffix text built from
 * several incis, the font and effects of imported text, a new font and its charset, and the
 * scaling factors read from settings. Every test writes its lines into a new temporary file, one
 * record per line, and opens it. Font and position state must be set up with resetStatics or
 * computeOriginalEvpuFactor before any value is read.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class RulesTest
// Rules that the records, fonts and scaling rest on, through the code that uses them, with its
// hidden strings empty. Each document is a document file, opened as the host example opens it.
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Pdk open(String... lines) throws Exception
    {
        // The lines are joined with newlines and end with one, so the last record is terminated
        // like the others.
        return Pdk.open(TestFiles.write(tmp.newFile(), String.join("\n", lines) + "\n"));
    }

    private static short s(int value)
    {
        return (short) value;
    }

    /**
     * Builds the expected set of staves as shorts, the element type that getInstSet returns.
     */
    private static Set<Short> staves(int... insts)
    {
        Set<Short> set = new HashSet<Short>();
        for (int inst : insts)
            set.add(s(inst));
        return set;
    }

    // ---- records

    @Test
    public void staffListGivesItsStavesWithinTheRangeAsBarlinesAsks() throws Exception
    {
        // Parts list 2 holds staves 1, 3, 5 and 7 and parts list 3 holds staff 4. Force-parts list
        // 2 holds staff 6.
        Pdk pdk = open("version FIN_2012",
            "other OT_STAFF_LIST_PARTS 2 0 inst=1", "other OT_STAFF_LIST_PARTS 2 1 inst=3",
            "other OT_STAFF_LIST_PARTS 2 2 inst=5", "other OT_STAFF_LIST_PARTS 2 3 inst=7",
            "other OT_STAFF_LIST_PARTS 3 0 inst=4", "other OT_STAFF_LIST_FORCE_PARTS 2 0 inst=6");
        // The arguments are the list's cmper and an inclusive staff range, so the range 3 to 5
        // keeps both 3 and 5.
        assertEquals(staves(3, 5), new StaffListParts(pdk).getInstSet(s(2), s(3), s(5)));
        assertEquals(staves(6), new StaffListForceParts(pdk).getInstSet(s(2), s(1), s(9)));
        // The score has no list 2 and the parts have no list 1, so both calls give an empty set.
        assertEquals(staves(), new StaffListScore(pdk).getInstSet(s(2), s(1), s(9)));
        assertEquals(staves(), new StaffListParts(pdk).getInstSet(s(1), s(1), s(9)));
    }

    @Test
    public void chordSuffixTextIsGatheredFromAllItsIncis() throws Exception
    {
        // 'm', '7' after a flat, the triangle (177 in font 0), '9' after a sharp; then the next suffix
        Pdk pdk = open("version FIN_2012",
            "other OT_CHORD_SUFFIX 4 0 symbol=109 font=1 flag=0", "other OT_CHORD_SUFFIX 4 1 symbol=55 font=1 flag=128",
            "other OT_CHORD_SUFFIX 4 2 symbol=177 font=0 flag=0", "other OT_CHORD_SUFFIX 4 3 symbol=57 font=1 flag=64",
            "other OT_CHORD_SUFFIX 5 0 symbol=120 font=1 flag=0");
        Harmony harmony = new Harmony(pdk, pdk.getVersion());
        // not in the (hidden) suffix table and no playback: not found, the suffix text kept
        assertFalse(harmony.loadFromFinale(s(4), false));
        // The 'x' of cmper 5 is not added; only the incis of the cmper asked for are gathered.
        assertEquals("mb7^#9", harmony.getSuffixName());
    }

    @Test
    public void importedTextTakesTheWordFontsEffectsSizeAndFont() throws Exception
    {
        // the word font (default font 2) is bold and italic; with the hidden strings empty every imported text is
        // hidden too (its print-object, "", equals the hidden "no", "")
        Pdk pdk = open("version FIN_2012", "staff 1", "other OT_MEASURE_SPEC 1 0",
            "other OT_FONT_INFO 0 0 fontName=Music", "other OT_FONT_INFO 1 0 fontName=Times",
            "other OT_DEFAULT_FONT_PREFS 2 0 font=1 size=12 efx=3");
        // Resets the font state for this document before anything reads font data.
        FontInfo.resetStatics(pdk, pdk.getVersion());
        FinaleFromXml importer = new FinaleFromXml(pdk);
        Element type = TestFiles.parse(new ByteArrayInputStream(
            "<direction-type><words>Allegro</words></direction-type>".getBytes("UTF-8")));
        // Only the words element is turned into text, placed above staff 1 at offset 0.
        new InputText(DomTools.getFirstChild(type), "above", 0, 0, importer, pdk, pdk.getVersion())
            .createAllText(s(1), 0, new PartFromXml(importer, type, s(1)));
        TextExpression expression = new TextExpression(pdk, pdk.getVersion());
        assertTrue(expression.load(s(1)));
        // The 3 from the preference's efx appears, with 0x20 added.
        assertEquals(0x23, expression.getEfx());
        assertEquals(1, expression.getFont());
        assertEquals(12, expression.getSize());
        // the effects' caret command in the expression's text gives the host the same bits
        RawText text = new RawText(pdk, pdk.getVersion(), Extag.TX_TEXT_EXPRESSION);
        assertTrue(text.load(s(1)));
        // The returned string is not used; the call is made before getEfx reads the text's
        // effects.
        text.toString();
        assertEquals(0x23, text.getEfx());
    }

    // ---- fonts and scaling

    @Test
    public void newFontIsAllocatedOnceWithTheCharsetItsEncodingGives() throws Exception
    {
        // Font 1 has charset 0x2000 (8192) and pitch and family 18.
        String[] fonts = { "other OT_FONT_INFO 0 0 fontName=Music",
            "other OT_FONT_INFO 1 0 fontName=Times charsetAndOS=8192 pitchAndFamily=18" };
        // from FIN_2012 a text has no encoding of its font's: the charset is the encoding table's entry for "" (all of
        // its names are hidden; the last entry, the Mac bank's 0x98, is the one kept)
        Pdk pdk = open("version FIN_2012", fonts[0], fonts[1]);
        FontInfo.resetStatics(pdk, pdk.getVersion());
        FontInfo font = new FontInfo(pdk, pdk.getVersion());
        assertTrue(font.load(s(1)));
        assertTrue(font.loadFontNameEncoding("Arial", "UTF-8"));
        // Fonts 0 and 1 exist, so the new name takes cmper 2.
        assertEquals(2, font.getCmper());
        assertEquals("Arial", font.getFontName());
        assertEquals(0x1098, font.getCharsetAndOS());
        // The pitch and family are copied from font 1, the font the text was in.
        assertEquals(18, font.getPitchAndFamily());
        // The document's font-number lookup sees the new font at once.
        assertEquals("Arial", pdk.fontNumToName(s(2)));
        FontInfo again = new FontInfo(pdk, pdk.getVersion());
        assertTrue(again.load(s(1)));
        assertTrue(again.loadFontNameEncoding("Arial", "UTF-8"));
        // A second request for the same name finds font 2 again instead of adding a font 3.
        assertEquals(2, again.getCmper());
        assertFalse(again.load(s(3)));
        // before, an encoding the table does not know takes the charset of the font the text was in
        pdk = open("version FIN_2K8", fonts[0], fonts[1]);
        FontInfo.resetStatics(pdk, pdk.getVersion());
        font = new FontInfo(pdk, pdk.getVersion());
        assertTrue(font.load(s(1)));
        assertTrue(font.loadFontNameEncoding("Arial", "windows-1252"));
        assertEquals(2, font.getCmper());
        // Here Times's charset, 0x2000, is copied unchanged.
        assertEquals(0x2000, font.getCharsetAndOS());
    }

    @Test
    public void scalingComesFromThePageTheSystemAndTheStaffHeight() throws Exception
    {
        String[] settings = { "other OT_SETTINGS_39 0 0 scorePageScaling=80",
            "other OT_SETTINGS_76 0 0 scoreSystemScaling=90", "other OT_SETTINGS_93 0 0 scoreEvpuStaffHeight=96" };
        // Page scaling is 80 %, system scaling 90 % and staff height 96 EVPU.
        Pdk pdk = open("version FIN_2012", settings[0], settings[1], settings[2]);
        Position.computeOriginalEvpuFactor(pdk, pdk.getVersion());
        // 80 * 90 = 7200: the two percentages are multiplied.
        assertEquals(7200, Position.getScalingPercent());
        // 2.4 * 0.9 = 2.16: the system scaling enters the EVPU factor and the page scaling does
        // not.
        assertEquals(2.16, Position.getEvpuFactor(), 1e-9);
        assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
        // 0.8 * 0.9 = 0.72.
        assertEquals(0.72, Position.getPageAndSystemScalingFactor(), 1e-9);
        // documents before FIN_2K2 have no system scaling
        pdk = open("version FIN_2K", settings[0], settings[1], settings[2]);
        Position.computeOriginalEvpuFactor(pdk, pdk.getVersion());
        // 80 * 100 = 8000. With no system scaling the factor stays at 2.4.
        assertEquals(8000, Position.getScalingPercent());
        assertEquals(2.4, Position.getEvpuFactor(), 1e-9);
    }
}
