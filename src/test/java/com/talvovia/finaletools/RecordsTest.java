/*
 * Round-trips single records through the document and checks their bit packing, their keys and how
 * records are walked, plus the OctaveAdd tracker that keeps octave ranges per staff. Each record
 * test sets fields on one object and creates it under a cmper, and an inci where the record has
 * one. It then loads the record into a second object and reads the values back. next and previous
 * move to the nearest record above or below a given cmper. Every test starts from the FIN_2012
 * document held in the instance field.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest
{
    /**
     * JUnit makes a new instance for each test, so each test starts from an empty document.
     */
    private final Pdk pdk = new Pdk(Version.FIN_2012);

    private static short s(int v)
    {
        return (short) v;
    }

    @Test
    public void drumStaffPacksPlayMapAndWalksRecords()
    {
        // Records at cmpers 2, 4 and 6, each with its own bit set, and bit 127 set only at 4.
        for (int c = 2; c <= 6; c += 2)
        {
            DrumStaff d = new DrumStaff(pdk);
            d.setPlayMap(c, true);
            d.setPlayMap(127, c == 4);
            assertTrue(d.create(s(c)));
        }
        DrumStaff d = new DrumStaff(pdk);
        d.setPlayMap(0, true);
        d.setPlayMap(36, true);
        d.setPlayMap(127, true);
        assertTrue(d.create(s(9)));
        DrumStaff e = new DrumStaff(pdk);
        assertTrue(e.load(s(9)));
        // All 128 bits read back, including both ends 0 and 127, and no other bit is set.
        for (int i = 0; i < 128; i++)
            assertEquals("bit " + i, i == 0 || i == 36 || i == 127, e.isPlayMap(i));
        // next(0) finds the lowest cmper above 0, which is 2.
        assertTrue(e.next(s(0)));
        assertEquals(2, e.getCmper());
        assertTrue(e.isPlayMap(2) && !e.isPlayMap(0) && !e.isPlayMap(127));
        assertTrue(e.next(e.getCmper()));
        assertEquals(4, e.getCmper());
        assertTrue(e.isPlayMap(4) && e.isPlayMap(127) && !e.isPlayMap(2));
        // previous(9) gives 6, the highest cmper below 9.
        assertTrue(e.previous(s(9)));
        assertEquals(6, e.getCmper());
        // Nothing lies below 2 or above 9.
        assertTrue(e.previous(s(2)) == false && e.next(s(9)) == false);
    }

    @Test
    public void fieldInfoKeepsFourByteValueInTwoWords()
    {
        FieldInfo f = new FieldInfo(pdk);
        // -123417621 is 0xF8A4CBEB as a 32-bit value, and it is stored as two 16-bit words.
        f.setFourbyteValue(2, -123417621);
        assertTrue(f.create(s(1), s(0)));
        FieldInfo g = new FieldInfo(pdk);
        assertTrue(g.load(s(1), s(0)));
        assertEquals(-123417621, g.getFourbyteValue(2));
        // The high word goes to the given index and the low word to the next index.
        assertEquals(s(0xF8A4), g.getValues(2));
        assertEquals(s(0xCBEB), g.getValues(3));
    }

    @Test
    public void namePosFlagBits()
    {
        NamePosAbbrv n = new NamePosAbbrv(pdk);
        n.setFlag(s(0x00E0));
        n.setExpandSingleWord(true);
        // 0x13 is passed in but only 3 is kept; the 0x10 bit never reaches the flag.
        n.setJustiBits(s(0x13));
        assertTrue(n.create(s(3)));
        NamePosAbbrv m = new NamePosAbbrv(pdk);
        assertTrue(m.load(s(3)));
        assertTrue(m.isExpandSingleWord());
        assertEquals(3, m.getJustiBits());
        // The flag holds the 0x00E0 bits untouched, the single-word bit at 0x8000 and the
        // justification 3 in its low bits.
        assertEquals(s(0x80E3), m.getFlag());
        m.setExpandSingleWord(false);
        m.setJustiBits(s(1));
        // Clearing the single-word bit and setting justification 1 leaves the other bits as they
        // were: 0x00E1.
        assertEquals(s(0x00E1), m.getFlag());
    }

    @Test
    public void exprBaselineHasThreeKeys()
    {
        assertTrue(new ExprBaselineAbove(pdk, Version.FIN_2012).create(s(2), s(9)));
        ExprBaselineAbove b = new ExprBaselineAbove(pdk, Version.FIN_2012);
        // The keys are not interchangeable: the record under (2, 9) is not found as (9, 2).
        assertFalse(b.load(s(9), s(2)));
        assertTrue(b.load(s(2), s(9)));
        assertTrue(b.delete());
        assertFalse(b.load(s(2), s(9)));
    }

    @Test
    public void dotModsRoundTripAndNextInci()
    {
        DotMods d = new DotMods(pdk);
        d.setHorizPos(s(12));
        d.setVertPos(s(-5));
        // Inci 0 gets the offsets. The second create passes inci -1, which takes the next free
        // inci, 1 here.
        assertTrue(d.create(1000, s(0)));
        assertTrue(new DotMods(pdk).create(1000, s(-1)));
        DotMods e = new DotMods(pdk);
        assertTrue(e.load(1000, s(0)));
        assertEquals(12, e.getHorizPos());
        assertEquals(-5, e.getVertPos());
        assertTrue(e.load(1000, s(1)));
        // The record at inci 1 has its own offset, 0.
        assertEquals(0, e.getHorizPos());
    }

    @Test
    public void createAllocatesAndDeleteAfterClearsLaterNames()
    {
        InstDefinitionName n = new InstDefinitionName(pdk, Version.FIN_2012);
        for (int c = 1; c <= 6; c++)
        {
            // Each create with -1 takes the next free cmper, so the six names get cmpers 1 to 6.
            assertTrue(n.create(s(-1)));
            assertEquals(c, n.getCmper());
        }
        // Names after cmper 3 are removed and cmper 3 itself stays.
        InstDefinitionName.deleteAfter(pdk, Version.FIN_2012, s(3));
        assertTrue(n.load(s(3)));
        assertFalse(n.next(s(3)));
        assertTrue(n.create(s(-1)));
        // Allocation resumes after the highest cmper that is left.
        assertEquals(4, n.getCmper());
    }

    @Test
    public void finPatchMidiValues()
    {
        FinPatch p = new FinPatch(pdk);
        p.setPatchAndPatchType(0, s(0x0128));
        p.setBankData(0, s(0x0205));
        p.setPatchAndPatchType(1, s(40));
        p.setBankData(1, s(0x0205));
        assertTrue(p.create(s(1), s(0)));
        FinPatch q = new FinPatch(pdk);
        assertTrue(q.load(s(1), s(0)));
        q.createXmlValues(s(0));
        // Slot 0, with raw words 0x0128 and 0x0205, gives program 41 and bank 262.
        assertEquals(41, q.getXmlPatch());
        assertEquals(262, q.getXmlBank());
        q.createXmlValues(s(1));
        assertEquals(41, q.getXmlPatch());
        // Slot 1 has the same bank word, but its patch word has a zero high byte, and its bank
        // comes out as 0.
        assertEquals(0, q.getXmlBank());
        q.createXmlValues(s(3));
        // Slot 3 was never set and gives program 1, bank 0.
        assertEquals(1, q.getXmlPatch());
        assertEquals(0, q.getXmlBank());
    }

    @Test
    public void doletMessageThroughBundle()
    {
        DoletRuntimeException e = new DoletRuntimeException(new RuntimeException("boom"), "");
        assertEquals(": boom", e.getMessage());
        // Wrapping the exception again keeps the inner message rather than adding the outer text.
        assertEquals(": boom", new DoletRuntimeException(e, "outer").getMessage());
    }

    @Test
    public void octaveAddRanges()
    {
        // A tracker for two staves, indexed 0 and 1. getAdd takes a staff, a measure and an EDU.
        OctaveAdd o = new OctaveAdd(2);
        // Adds an octave of +1 to staff 0 from measure 2, EDU 512. Until it is bounded it holds at
        // any later point.
        o.activate(1, 0, 2, 512);
        assertEquals(0, o.getAdd(0, 2, 511));
        assertEquals(1, o.getAdd(0, 2, 512));
        assertEquals(1, o.getAdd(0, 9, 0));
        // Bounds the range to end at measure 4, EDU 256, and that end point is included.
        o.bound(0, 2, 512, 4, 256);
        assertEquals(1, o.getAdd(0, 3, 0));
        assertEquals(1, o.getAdd(0, 4, 256));
        assertEquals(0, o.getAdd(0, 4, 257));
        o.activate(-1, 1, 6, 100);
        o.bound(1, 6, 100, 6, 200);
        assertEquals(0, o.getAdd(1, 6, 99));
        // Staff 1's range covers EDUs 100 to 200 of measure 6, with both ends included.
        assertEquals(-1, o.getAdd(1, 6, 200));
        assertEquals(0, o.getAdd(1, 6, 201));
    }

    @Test
    public void octaveAddStaffBoundsAndClear()
    {
        OctaveAdd o = new OctaveAdd(1);
        o.activate(2, 1, 1, 0);
        // Staff indexes 1 and -1 lie outside a tracker of one staff, and neither gives an add.
        o.activate(2, -1, 1, 0);
        o.bound(1, 1, 0, 2, 0);
        assertEquals(0, o.getAdd(1, 1, 0));
        assertEquals(0, o.getAdd(-1, 1, 0));
        o.activate(1, 0, 1, 0);
        o.bound(0, 1, 0, 4, 0);
        // Clearing at measure 3 keeps a range that ends in measure 4; clearing at measure 4
        // removes it.
        o.clearEndOfMeasure(3);
        assertEquals(1, o.getAdd(0, 3, 0));
        o.clearEndOfMeasure(4);
        assertEquals(0, o.getAdd(0, 3, 0));
    }
}
