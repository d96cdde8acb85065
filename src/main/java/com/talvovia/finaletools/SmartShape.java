/*
 * Holds one smart shape record: a Preset shape type, a 32-bit flag word and a 16-bit flag2 word,
 * start and end terminal segments, a full control-point adjustment, and note and lyric anchors.
 * Boolean and multi-bit accessors read and write fields inside the flag words through masks, so
 * changing one field leaves the others intact. The start and end instrument, measure and position
 * accessors delegate to the endpoint objects inside the term segments. getNoteNotationTag turns
 * glissando, tab slide and bend shapes into DOM elements, loading a custom line definition by this
 * shape's own line style or a class-wide default ID. createLyricEndExtend builds a lyric extend
 * element for word-extension shapes.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SmartShape extends Other {

    /**
     * Passed to the superclass and kept for loading the custom line definition and its parsed text
     * in getNoteNotationTag.
     */
    private final Pdk fx;
    private final Version version;

    /**
     * Holds a Preset code; the default 0 equals Preset.SLUR_DOWN.
     */
    private short shapeType = 0;
    private int flag = 0;

    /**
     * Fresh segment objects are created here, so the delegating start and end accessors have an
     * object to work on without any setter call.
     */
    private SsTermSeg startTermSeg = new SsTermSeg();
    private SsTermSeg endTermSeg = new SsTermSeg();
    private SsCtlPtAdj fullCtlPtAdj = new SsCtlPtAdj();

    private short startNoteID = 0;
    private short endNoteID = 0;
    private short ssLineStyleID = 0;
    private short flag2 = 0;
    private short startLyricNum = 0;
    private short endLyricNum = 0;
    private short startLyricTag = 0;
    private short endLyricTag = 0;

    /**
     * createLyricEndExtend returns null for any negative lyric number, so a shape carrying either
     * of these markers gets no extend element.
     */
    interface EndLyricNum {
        short WORD_EXT_DELETED_ATTACH = -1;
        short WORD_EXT_ZERO_LENGTH_ATTACH = -2;
    }

    /**
     * Single-bit constants are tested and set by the is/set pairs; each multi-bit field has a
     * *_BITS mask plus value constants that already lie inside that mask. YBREAK_INVALID is not a
     * field value: setYbreak(-1) keeps only the low two bits and stores 3, the same as
     * YBREAK_LENGTH_PROP.
     */
    interface Flags {

        /**
         * This is the int sign bit, so flag reads as negative whenever it is set.
         */
        int RESERVED = 0x80000000;

        int ENTRY_BASED = 0x40000000;
        int ROTATE = 0x20000000;
        int LYRIC_BASED = 0x10000000;

        int PRESET_SHAPE = 0x00008000;
        int MAKE_HORZ = 0x00000400;
        int PUSH_END_START = 0x00000200;
        int MAKE_VERT = 0x00000100;

        int ENGRAVER_SLUR_BITS = 0x00000030;
        int ENGRAVER_SLUR_AUTO = 0x00000000;
        int ENGRAVER_SLUR_OFF = 0x00000010;
        int ENGRAVER_SLUR_ON = 0x00000020;

        int SLUR_AVOID_ACCI_BITS = 0x0000000C;
        int SLUR_AVOID_ACCI_AUTO = 0x00000000;
        int SLUR_AVOID_ACCI_OFF = 0x00000004;
        int SLUR_AVOID_ACCI_ON = 0x00000008;

        int YBREAK_TYPE_BITS = 0x00000003;
        int YBREAK_INVALID = -1;
        int YBREAK_SAME = 0x00000000;
        int YBREAK_OPPOSITE = 0x00000001;
        int YBREAK_SSYS_PROP = 0x00000002;
        int YBREAK_LENGTH_PROP = 0x00000003;

    }

    /**
     * ORs the bit in to set it and ANDs with its complement to clear it. Example: flag 0x400,
     * setFlagBit(0x200, true) gives 0x600; then setFlagBit(0x400, false) gives 0x200.
     */
    private void setFlagBit(int bit, boolean value) {
        if (value)
            flag |= bit;
        else
            flag &= ~bit;
    }

    /**
     * Clears the whole field first, then ORs in only the part of value inside the mask, so stray
     * bits in value are dropped. Example: flag 0x8031, mask 0x30, value 0x10 gives 0x8000 | 0x10 =
     * 0x8011.
     */
    private void setFlagBits(int mask, int value) {
        flag = flag & ~mask;
        flag = flag | (value & mask);
    }

    /**
     * The direction field occupies bits 12 and 13: DIR_BITS is 0x3000, DIR_OVER 0x2000, DIR_UNDER
     * 0x1000. getDir returns the masked but unshifted value, so it is compared against these
     * constants, not against 0 to 3.
     */
    private interface Flags2 {
        short DIR_BITS = 0x00000003 << 12;
        short DIR_OVER = 0x00000002 << 12;
        short DIR_UNDER = 0x00000001 << 12;
        short DIR_AUTO = 0x00000000;
    }

    /**
     * Same clear-then-set step as setFlagBits; the casts are needed because the bit operators
     * promote short to int.
     */
    private void setFlag2Bits(short mask, short value) {
        flag2 = (short) (flag2 & ~mask);
        flag2 = (short) (flag2 | (value & mask));
    }

    /**
     * Shape type codes, one per value from 0 to 39 except 24; getShapeTypeName indexes its name
     * table with these values.
     */
    interface Preset {

        short INVALID = -1;
        short SLUR_DOWN = 0;
        short SLUR_UP = 1;
        short DECRESC = 2;
        short CRESC = 3;
        short OCTAVE_DOWN = 4;
        short OCTAVE_UP = 5;
        short DASH_LINE_UP = 6;
        short DASH_LINE_DOWN = 7;
        short DASH_SLUR_DOWN = 8;
        short DASH_SLUR_UP = 9;
        short DASH_LINE = 10;
        short SOLID_LINE = 11;
        short SOLID_LINE_DOWN = 12;
        short SOLID_LINE_UP = 13;
        short TRILL = 14;
        short SLUR_AUTO = 15;
        short DASH_SLUR_AUTO = 16;
        short TRILL_EXT = 17;
        short SOLID_LINE_DOWN2 = 18;
        short SOLID_LINE_UP2 = 19;
        short TWO_OCTAVE_DOWN = 20;
        short TWO_OCTAVE_UP = 21;
        short DASH_LINE_DOWN2 = 22;
        short DASH_LINE_UP2 = 23;
        short GLISSANDO = 25;
        short TAB_SLIDE = 26;
        short BEND_HAT = 27;
        short BEND_CURVE = 28;
        short SMART_LINE = 29;

        short SOLID_LINE_UP_LEFT = 30;
        short SOLID_LINE_DOWN_LEFT = 31;
        short DASH_LINE_UP_LEFT = 32;
        short DASH_LINE_DOWN_LEFT = 33;

        short SOLID_LINE_UP_DOWN = 34;
        short SOLID_LINE_DOWN_UP = 35;
        short DASH_LINE_UP_DOWN = 36;
        short DASH_LINE_DOWN_UP = 37;

        short HYPHEN = 38;
        short WORD_EXT = 39;

    }

    /**
     * The superclass receives Extag.OT_SMART_SHAPE as this record's tag; fx and version are also
     * kept here for the line-definition lookup.
     */
    SmartShape(Pdk fx, Version version) {
        super(fx, Extag.OT_SMART_SHAPE, version);
        this.fx = fx;
        this.version = version;
    }

    public short getEndLyricNum() {
        return endLyricNum;
    }

    public void setEndLyricNum(short endLyricNum) {
        this.endLyricNum = endLyricNum;
    }

    public short getEndLyricTag() {
        return endLyricTag;
    }

    public void setEndLyricTag(short endLyricTag) {
        this.endLyricTag = endLyricTag;
    }

    public short getEndNoteID() {
        return endNoteID;
    }

    public void setEndNoteID(short endNoteID) {
        this.endNoteID = endNoteID;
    }

    public SsTermSeg getEndTermSeg() {
        return endTermSeg;
    }

    public void setEndTermSeg(SsTermSeg endTermSeg) {
        this.endTermSeg = endTermSeg;
    }

    public short getFlag2() {
        return flag2;
    }

    public void setFlag2(short flag2) {
        this.flag2 = flag2;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public SsCtlPtAdj getFullCtlPtAdj() {
        return fullCtlPtAdj;
    }

    public void setFullCtlPtAdj(SsCtlPtAdj fullCtlPtAdj) {
        this.fullCtlPtAdj = fullCtlPtAdj;
    }

    public short getShapeType() {
        return shapeType;
    }

    public void setShapeType(short shapeType) {
        this.shapeType = shapeType;
    }

    public short getSsLineStyleID() {
        return ssLineStyleID;
    }

    public void setSsLineStyleID(short ssLineStyleID) {
        this.ssLineStyleID = ssLineStyleID;
    }

    public short getStartLyricNum() {
        return startLyricNum;
    }

    public void setStartLyricNum(short startLyricNum) {
        this.startLyricNum = startLyricNum;
    }

    public short getStartLyricTag() {
        return startLyricTag;
    }

    public void setStartLyricTag(short startLyricTag) {
        this.startLyricTag = startLyricTag;
    }

    public short getStartNoteID() {
        return startNoteID;
    }

    public void setStartNoteID(short startNoteID) {
        this.startNoteID = startNoteID;
    }

    public SsTermSeg getStartTermSeg() {
        return startTermSeg;
    }

    public void setStartTermSeg(SsTermSeg startTermSeg) {
        this.startTermSeg = startTermSeg;
    }

    public boolean isEntryBased() {
        return (flag & Flags.ENTRY_BASED) != 0;
    }

    public void setEntryBased(boolean entryBased) {
        setFlagBit(Flags.ENTRY_BASED, entryBased);
    }

    public boolean isMakeHorz() {
        return (flag & Flags.MAKE_HORZ) != 0;
    }

    public void setMakeHorz(boolean makeHorz) {
        setFlagBit(Flags.MAKE_HORZ, makeHorz);
    }

    public boolean isPresetShape() {
        return (flag & Flags.PRESET_SHAPE) != 0;
    }

    public void setPresetShape(boolean presetShape) {
        setFlagBit(Flags.PRESET_SHAPE, presetShape);
    }

    public boolean isPushEndStart() {
        return (flag & Flags.PUSH_END_START) != 0;
    }

    public void setPushEndStart(boolean pushEndStart) {
        setFlagBit(Flags.PUSH_END_START, pushEndStart);
    }

    public boolean isRotate() {
        return (flag & Flags.ROTATE) != 0;
    }

    public void setRotate(boolean rotate) {
        setFlagBit(Flags.ROTATE, rotate);
    }

    /**
     * Returns the masked field unshifted, so the result is one of the ENGRAVER_SLUR_* values 0x00,
     * 0x10 or 0x20, or 0x30 if both bits are set.
     */
    public int getEngraverSlur() {
        return flag & Flags.ENGRAVER_SLUR_BITS;
    }

    public void setEngraverSlur(int engraverSlur) {
        setFlagBits(Flags.ENGRAVER_SLUR_BITS, engraverSlur);
    }

    public int getSlurAvoidAcci() {
        return flag & Flags.SLUR_AVOID_ACCI_BITS;
    }

    public void setSlurAvoidAcci(int slurAvoidAcci) {
        setFlagBits(Flags.SLUR_AVOID_ACCI_BITS, slurAvoidAcci);
    }

    /**
     * Returns 0 to 3 from the low two bits, matching YBREAK_SAME through YBREAK_LENGTH_PROP.
     */
    public int getYbreak() {
        return flag & Flags.YBREAK_TYPE_BITS;
    }

    public void setYbreak(int ybreak) {
        setFlagBits(Flags.YBREAK_TYPE_BITS, ybreak);
    }

    public int getDir() {
        return flag2 & Flags2.DIR_BITS;
    }

    public void setDir(short dir) {
        setFlag2Bits(Flags2.DIR_BITS, dir);
    }

    /**
     * These delegating accessors go through the segment held at call time, so after setEndTermSeg
     * or setStartTermSeg they read and write the new segment's endpoint.
     */
    public short getEndInst() {
        return endTermSeg.getEndPt().getInst();
    }

    public void setEndInst(short inst) {
        endTermSeg.getEndPt().setInst(inst);
    }

    public short getEndMeas() {
        return endTermSeg.getEndPt().getMeas();
    }

    public void setEndMeas(short meas) {
        endTermSeg.getEndPt().setMeas(meas);
    }

    public int getEndEduEntry() {
        return endTermSeg.getEndPt().getEduOrEntry();
    }

    public void setEndEduEntry(int eduEntry) {
        endTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    public boolean isEndEndPtAdjOn() {
        return endTermSeg.getEndPtAdj().isOn();
    }

    public void setEndEndPtAdjOn(boolean on) {
        endTermSeg.getEndPtAdj().setOn(on);
    }

    public boolean isFullCtlPtAdjOn() {
        return fullCtlPtAdj.isOn();
    }

    public void setFullCtlPtAdjOn(boolean on) {
        fullCtlPtAdj.setOn(on);
    }

    public short getStartInst() {
        return startTermSeg.getEndPt().getInst();
    }

    public void setStartInst(short inst) {
        startTermSeg.getEndPt().setInst(inst);
    }

    public short getStartMeas() {
        return startTermSeg.getEndPt().getMeas();
    }

    public void setStartMeas(short meas) {
        startTermSeg.getEndPt().setMeas(meas);
    }

    public int getStartEduEntry() {
        return startTermSeg.getEndPt().getEduOrEntry();
    }

    public void setStartEduEntry(int eduEntry) {
        startTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    public boolean isStartEndPtAdjOn() {
        return startTermSeg.getEndPtAdj().isOn();
    }

    public void setStartEndPtAdjOn(boolean on) {
        startTermSeg.getEndPtAdj().setOn(on);
    }

    /**
     * True for codes 27 and 28 only.
     */
    public boolean isBendShape() {
        return this.shapeType == Preset.BEND_CURVE ||
                this.shapeType == Preset.BEND_HAT;
    }

    /**
     * Forty entries indexed directly by shapeType, so entry n names the Preset with value n; the
     * table must stay aligned with those codes.
     */
    private static final String[] shapeTypeNames =
            {
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
            };

    /**
     * In-range types get their table entry; any other value, such as -1 or 45, gets a fixed prefix
     * followed by the number, e.g. 45 gives strings[7] + "45".
     */
    public String getShapeTypeName() {
        if (shapeType >= 0 && shapeType < shapeTypeNames.length)
            return shapeTypeNames[shapeType];
        return strings[7] + shapeType + "";
    }

    /**
     * This static default, like the tab-slide and bend ones below, is shared by every instance and
     * stays 0 until set. getNoteNotationTag uses it only when a shape's own ssLineStyleID is 0.
     */
    private static short glissandoLineID = 0;

    public static short getGlissandoLineID() {
        return glissandoLineID;
    }

    public static void setGlissandoLineID(short glissandoLineID) {
        SmartShape.glissandoLineID = glissandoLineID;
    }

    private static short tabSlideLineID = 0;

    public static short getTabSlideLineID() {
        return tabSlideLineID;
    }

    public static void setTabSlideLineID(short tabSlideLineID) {
        SmartShape.tabSlideLineID = tabSlideLineID;
    }

    private static short guitarBendLineID = 0;

    public static short getGuitarBendLineID() {
        return guitarBendLineID;
    }

    public static void setGuitarBendLineID(short guitarLineID) {
        SmartShape.guitarBendLineID = guitarLineID;
    }

    /**
     * True for codes 4, 5, 20 and 21.
     */
    public boolean isOctaveShape() {
        switch (shapeType) {
            case Preset.OCTAVE_DOWN:
            case Preset.OCTAVE_UP:
            case Preset.TWO_OCTAVE_UP:
            case Preset.TWO_OCTAVE_DOWN:
                return true;
        }
        return false;
    }

    /**
     * Resets the start control point's flag word, switches it on and sets direction context 512,
     * then copies the resulting flag word to the end segment and the full adjustment so all three
     * match. The flag is read only after setOn and setDirContext, so the copy includes both
     * changes; offsets are not copied. Any exception is rethrown wrapped.
     */
    public void setCtrlOver() {
        try {
            SsCtlPtAdj startCtlPt = startTermSeg.getCtlPtAdj();
            startCtlPt.setFlag((short) 0);
            startCtlPt.setOn(true);
            startCtlPt.setDirContext((short) 512);
            short flag = startCtlPt.getFlag();
            endTermSeg.getCtlPtAdj().setFlag(flag);
            fullCtlPtAdj.setFlag(flag);
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[13]);
        }
    }

    /**
     * Same sequence as setCtrlOver, with direction context 256.
     */
    public void setCtrlUnder() {
        try {
            SsCtlPtAdj startCtlPt = startTermSeg.getCtlPtAdj();
            startCtlPt.setFlag((short) 0);
            startCtlPt.setOn(true);
            startCtlPt.setDirContext((short) 256);
            short flag = startCtlPt.getFlag();
            endTermSeg.getCtlPtAdj().setFlag(flag);
            fullCtlPtAdj.setFlag(flag);
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[8]);
        }
    }

    /**
     * Applies x1 = offset and x2 = -offset to all three adjustments, e.g. 12 gives 12 and -12. For
     * -32768 the negation overflows and the short cast gives -32768 again.
     */
    public void setCtrlX(short offset) {
        try {
            startTermSeg.getCtlPtAdj().setX1offset(offset);
            startTermSeg.getCtlPtAdj().setX2offset((short) -offset);
            endTermSeg.getCtlPtAdj().setX1offset(offset);
            endTermSeg.getCtlPtAdj().setX2offset((short) -offset);
            fullCtlPtAdj.setX1offset(offset);
            fullCtlPtAdj.setX2offset((short) -offset);
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[14]);
        }
    }

    /**
     * Unlike setCtrlX, both y offsets get the same value on all three adjustments.
     */
    public void setCtrlY(short offset) {
        try {
            startTermSeg.getCtlPtAdj().setY1offset(offset);
            startTermSeg.getCtlPtAdj().setY2offset(offset);
            endTermSeg.getCtlPtAdj().setY1offset(offset);
            endTermSeg.getCtlPtAdj().setY2offset(offset);
            fullCtlPtAdj.setY1offset(offset);
            fullCtlPtAdj.setY2offset(offset);
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[25]);
        }
    }

    /**
     * These overloads call the superclass's two-key forms with 0 as the second key.
     */
    boolean create(short cmper) {
        return create(cmper, (short) 0);
    }

    boolean load(short cmper) {
        return load(cmper, (short) 0);
    }

    boolean previous(short cmper) {
        return previous(cmper, (short) 0);
    }

    boolean next(short cmper) {
        return next(cmper, (short) 0);
    }

    /**
     * Only glissando, tab slide and bend shapes produce an element; every other shape type returns
     * null.
     */
    public Element getNoteNotationTag(Document doc, boolean forceEmpty, FinaleToXml converter) {
        try {
            String name;
            short lineStyleID;
            CustomLineDefinition lineDefinition = null;
            switch (this.shapeType) {
                case Preset.GLISSANDO:
                    name = strings[22];
                    // A nonzero line style on this shape wins over the class-wide default.
                    lineStyleID = this.ssLineStyleID != 0 ? this.ssLineStyleID : glissandoLineID;
                    break;
                case Preset.TAB_SLIDE:
                    name = strings[20];
                    lineStyleID = this.ssLineStyleID != 0 ? this.ssLineStyleID : tabSlideLineID;
                    break;
                case Preset.BEND_HAT:
                    // A bend hat returns a bare element with no line-definition lookup, attributes
                    // or text.
                    return doc.createElement(strings[17]);
                case Preset.BEND_CURVE:
                    name = strings[17];
                    lineStyleID = this.ssLineStyleID != 0 ? this.ssLineStyleID : guitarBendLineID;
                    break;
                default:
                    return null;
            }
            Element el = null;
            lineDefinition = new CustomLineDefinition(fx, getVersion());
            // If no line definition loads for the ID, the result is a bare element with no text or
            // attributes.
            if (!lineDefinition.load(lineStyleID))
                el = doc.createElement(name);
            else {
                String text = RawText.getParsedText(fx, version, Extag.TX_SMART_SHAPE, lineDefinition.getCenterFullTextID());
                // The line text becomes element content only when it is non-empty, forceEmpty is
                // false and the shape is not a bend curve.
                if (text.length() > 0 && !forceEmpty && this.shapeType != Preset.BEND_CURVE)
                    el = DomTools.createTextElement(doc, name, text, true);
                else
                    el = doc.createElement(name);
                // The line type picks the style attribute; solid bend curves get none.
                switch (lineDefinition.getLineType()) {
                    case CustomLineDefinition.LineType.SOLID:
                        if (this.shapeType != Preset.BEND_CURVE)
                            el.setAttribute(strings[24], strings[16]);
                        return el;
                    case CustomLineDefinition.LineType.DASHED:
                        el.setAttribute(strings[24], strings[11]);
                        // && binds tighter than ||, so dash formatting is skipped when forceEmpty
                        // is set, or when the save version is below 30 without saveAsOsf. Example:
                        // version 20, not OSF, returns after the attribute; version 30 adds
                        // formatting.
                        if (forceEmpty || converter.getSaveVersion() < 30 && !converter.isSaveAsOsf())
                            return el;
                        lineDefinition.addDashFormatting(el);
                        return el;
                    case CustomLineDefinition.LineType.CHARACTER:
                        // '.' and '~' map to style attributes, a blank character falls through to
                        // the text check below, and any other character returns null.
                        switch (lineDefinition.getLineChar()) {
                            case (int) ' ': // blank line character -- decided by the line text below
                                break;
                            case (int) '.':
                                el.setAttribute(strings[24], strings[21]);
                                return el;
                            case (int) '~':
                                el.setAttribute(strings[24], strings[18]);
                                return el;
                            default:
                                return null;
                        }
                        break;
                    default:
                        // Any other line type returns the element without a style attribute.
                        return el;
                }
                // Reached only for a blank line character; the trimmed, lower-cased text decides
                // which element replaces el, and forceEmpty drops its text.
                String trimmed = text.trim().toLowerCase();
                if (trimmed.equals("")) {
                    if (forceEmpty) {
                        return doc.createElement(strings[15]);
                    }
                    return DomTools.createTextElement(doc, strings[15], text, true);
                }
                if (trimmed.equals("")) {
                    if (forceEmpty) {
                        return doc.createElement(strings[19]);
                    }
                    return DomTools.createTextElement(doc, strings[19], text, true);
                }
                // Text that matches no case ends with a null result.
                el = null;
            }
            return el;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[23]);
        }
    }

    /**
     * startTerm equal to strings[11], the same value written for dashed lines above, selects the
     * dashed family, and anything else selects solid. endTerm then picks UP2, the plain line or,
     * for any other value, DOWN2. A null startTerm or endTerm raises an exception that is rethrown
     * wrapped.
     */
    public static short getStartLineType(String startTerm, String endTerm) {
        try {
            short lineType = 0;
            if (startTerm.equals(strings[11])) {
                if (endTerm.equals(strings[12])) {
                    lineType = Preset.DASH_LINE_UP2;
                } else if (endTerm.equals(strings[10])) {
                    lineType = Preset.DASH_LINE;
                } else {
                    lineType = Preset.DASH_LINE_DOWN2;
                }
            } else {
                if (endTerm.equals(strings[12])) {
                    lineType = Preset.SOLID_LINE_UP2;
                } else if (endTerm.equals(strings[10])) {
                    lineType = Preset.SOLID_LINE;
                } else {
                    lineType = Preset.SOLID_LINE_DOWN2;
                }
            }
            return lineType;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[9]);
        }
    }

    /**
     * Maps bracket names to Preset codes. It is built with -1, the value of Preset.INVALID, and
     * filled and locked in the static block below.
     */
    private static final StringIntHashMap bracketTypes = new StringIntHashMap(-1);

    static {

        bracketTypes.put(decode(prepare("")), Preset.SOLID_LINE);
        bracketTypes.put(decode(prepare("")), Preset.SOLID_LINE_UP);
        bracketTypes.put(decode(prepare("")), Preset.SOLID_LINE_DOWN);
        bracketTypes.put(decode(prepare("")), Preset.SOLID_LINE_UP2);
        bracketTypes.put(decode(prepare("")), Preset.SOLID_LINE_DOWN2);
        bracketTypes.put(decode(prepare("")), Preset.DASH_LINE);
        bracketTypes.put(decode(prepare("")), Preset.DASH_LINE_UP);
        bracketTypes.put(decode(prepare("")), Preset.DASH_LINE_DOWN);
        bracketTypes.put(decode(prepare("")), Preset.DASH_LINE_UP2);
        bracketTypes.put(decode(prepare("")), Preset.DASH_LINE_DOWN2);

        bracketTypes.lock();

    }

    /**
     * Returns the mapped Preset code for a bracket name, cast to short.
     */
    public static short getEndLineType(String bracketName) {
        return (short) bracketTypes.get(bracketName);
    }

    /**
     * Only a word-extension shape whose start and end lyric numbers are both non-negative, and
     * whose start lyric tag yields a non-empty type, gets an element. The number attribute uses
     * startLyricNum; endLyricNum only gates the check.
     */
    public Element createLyricEndExtend(Document doc) {
        try {
            if (this.shapeType != Preset.WORD_EXT || this.endLyricNum < 0 || this.startLyricNum < 0)
                return null;
            Element endEl = doc.createElement(strings[4]);
            String type = Lyric.lyricType(this.startLyricTag);
            if (type.length() == 0)
                return null;
            endEl.setAttribute(strings[1], type);
            endEl.setAttribute(strings[6], Short.toString(this.startLyricNum));
            Element extendEl = doc.createElement(strings[0]);
            extendEl.setAttribute(strings[5], strings[2]);
            endEl.appendChild(extendEl);
            return endEl;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[3]);
        }
    }

    /**
     * Static fields initialize in textual order, so this array is filled after shapeTypeNames and
     * bracketTypes; static initializers above it must not read strings.
     */
    private static final String[] strings = new String[]{
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    // Single-character values carry an extra mask on their first character.
    private static char[] prepare(String s) {
        // Strings longer than one character pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    // Reverses the rolling XOR mask applied to the stored string constants.
    private static String decode(char[] chars) {
        // The key cycles through five values by position i % 5; XOR is its own inverse, so
        // applying the same sequence restores the stored characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance; equals comparisons behave the
        // same either way.
        return new String(chars).intern();
    }
}
