/*
 * Holds the field values of one custom line definition record and converts between that record and
 * the compact line descriptions used in XML import and export. Fields whose layout differs by
 * version go through accessors. At or after FIN_2012 these use dedicated fields; before it they
 * use shared or high/low split short fields, so callers should use the accessors rather than the
 * raw fields. On import, createFromXml parses a description, fills a fresh instance through a fill
 * helper, creates its smart-shape texts and then the record, and returns null on any failure. On
 * export, getXmlLineType, getXmlLineEnd, addDashFormatting and getName turn the stored fields back
 * into XML terms.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The record for an OT_CUSTOM_LINE_DEFINITION_2012 object.
 * Used to convert to and from XML.
 */
final class CustomLineDefinition extends OtherNoInci {
  /**
   * Values kept in lineType. CHARACTER lines carry a character code through
   * getLineChar/setLineChar plus a size, while DASHED lines carry dash on and off lengths.
   */
  interface LineType {
    short
    SOLID         = 0,
    DASHED        = 1,
    CHARACTER     = 2;
  }

  /**
   * Values for endPointStyleStart and endPointStyleEnd. For HOOK, the sign of the matching point
   * data picks between two hook strings, and zero data is reported like a plain end.
   */
  interface EndPoint {
    short
    NONE      = 0,
    PRESET    = 1,
    CUSTOM    = 2,
    HOOK      = 3;
  }

  /**
   * Single-bit masks combined in the flag field. setFlagBit sets or clears one of them without
   * touching the others.
   */
  interface Flags {
    short
    LINE_ADJUST_CONT_HORIZ   = (short)0x0008,
    LINE_ADJUST_END_HORIZ    = (short)0x0004,
    LINE_ADJUST_START_HORIZ  = (short)0x0002,
    HORIZONTAL               = (short)0x0001;
  }

  /**
   * Raw record fields. Before FIN_2012, fontIDLength, fontSizeSpace and lineTypeInfo each serve
   * two accessors, so writing through one accessor changes what the other returns; lineType
   * decides which meaning applies.
   */
  private short
  lineType,
  lineWidth,
  dashOn,
  dashOff, font,
  size,
  lineTypeInfo,
  fontIDLength,
  fontSizeSpace,
  efx,
  baselineAdjustHi,
  baselineAdjustLo,
  endPointStyleStart,
  endPointStyleEnd,
  startArrowDataLo,
  startArrowDataHi,
  endArrowDataLo,
  endArrowDataHi,
  flag,
  leftStartTextID,
  leftContTextID,
  rightEndTextID,
  centerFullTextID,
  centerAbbrTextID;

  /**
   * Read and written only at or after FIN_2012. Earlier versions keep the character in
   * lineTypeInfo, which getLineWidth also returns.
   */
  private int lineChar = 0;
  /**
   * Read and written only at or after FIN_2012. Earlier versions split the value across
   * baselineAdjustHi and baselineAdjustLo.
   */
  private int baselineShiftEms = 0;
  /**
   * Read and written only at or after FIN_2012. Earlier versions split it across startArrowDataHi
   * and startArrowDataLo.
   */
  private int startPointData = 0;
  /**
   * Read and written only at or after FIN_2012. Earlier versions split it across endArrowDataHi
   * and endArrowDataLo.
   */
  private int endPointData = 0;

  /**
   * Text placement offsets and line adjustment values. The short lineAdjustStartHoriz is separate
   * from the LINE_ADJUST_START_HORIZ flag bit. setLineAdjustStartHoriz is overloaded for short and
   * boolean, so passing true sets the bit, not this field.
   */
  private short
  leftStartTextHoriz,
  leftStartTextVert,
  leftContTextHoriz,
  leftContTextVert,
  rightEndTextHoriz,
  rightEndTextVert,
  centerFullTextHoriz,
  centerFullTextVert,
  centerAbbrTextHoriz,
  centerAbbrTextVert,
  lineAdjustStartHoriz,
  lineAdjustStartVert,
  lineAdjustEndHoriz,
  lineAdjustEndVert,
  lineAdjustContinueHoriz;

  /* The FX engine. */
  private final Pdk fx;

  /**
   * Every version-dependent accessor branches on this value, so it must match the record's file
   * version before any field is read or written.
   */
  private final Version version;

  /**
   * Built once at class load from entries run through decodeString, then lock is called on it.
   * getName uses it to map the trimmed center text of a space-character line to a name. Static
   * initializers run in source order, so this block runs while the strings table is still null and
   * must not read it.
   */
  private static final StringStringHashMap hammerPulls;
  static {
    hammerPulls = new StringStringHashMap();
    hammerPulls.put("", decodeString(decodeChars("")));
    hammerPulls.put("", decodeString(decodeChars("")));
    hammerPulls.put("", decodeString(decodeChars("")));
    hammerPulls.put("", decodeString(decodeChars("")));
    hammerPulls.lock();
  }

  /**
   * Passes the custom line tag and version to the superclass and keeps fx and version for building
   * RawText objects and choosing the field layout.
   */
  CustomLineDefinition(Pdk fx, Version version) {
    super(fx, Extag.OT_CUSTOM_LINE_DEFINITION_2012, version);
    this.fx = fx;
    this.version = version;
  }

  /**
   * ~bit widens to an int with every other bit set, and the compound assignment narrows the result
   * back to short. For example, flag 0x0009 with HORIZONTAL cleared becomes 0x0008.
   */
  private void setFlagBit(short bit, boolean val) {
    if (val) this.flag |= bit;
    else     this.flag &= ~bit;
  }

  /**
   * Before FIN_2012, joins the two shorts into one int. The high half is shifted left 16 and
   * masked; the low half is masked to 16 bits so its sign does not spread. For example, Hi -1 and
   * Lo -88 (0xFFA8) give 0xFFFFFFA8, which is -88.
   */
  int getBaselineShiftEms() {
    if (version.GE(Version.FIN_2012)) return baselineShiftEms;
    else return (
      ((((int)baselineAdjustHi) << 16) & 0xFFFF0000)
      | ((((int)baselineAdjustLo)) & 0xFFFF)
    );
  }

  /**
   * Inverse of getBaselineShiftEms for older versions. For -88 (0xFFFFFFA8), the masked high part
   * shifts right with sign to -1, and the low part 0xFFA8 narrows to -88. The getter then rebuilds
   * -88.
   */
  void setBaselineShiftEms(int value) {
    if (version.GE(Version.FIN_2012)) {
      this.baselineShiftEms = value;
    } else {
      this.baselineAdjustHi = (short)(
        (value & 0xFFFF0000) >> 16
      );
      this.baselineAdjustLo = (short)(
        (value & 0xFFFF)
      );
    }
  }

  /**
   * Plain accessors with no version split. Values are stored as given, with no range check.
   */
  public short getCenterAbbrTextHoriz() {
    return centerAbbrTextHoriz;
  }
  public void setCenterAbbrTextHoriz(short val) {
    this.centerAbbrTextHoriz = val;
  }

  public short getCenterAbbrTextID() {
    return centerAbbrTextID;
  }
  public void setCenterAbbrTextID(short textID) {
    this.centerAbbrTextID = textID;
  }

  public short getCenterAbbrTextVert() {
    return centerAbbrTextVert;
  }
  public void setCenterAbbrTextVert(short val) {
    this.centerAbbrTextVert = val;
  }

  public short getCenterFullTextHoriz() {
    return centerFullTextHoriz;
  }
  public void setCenterFullTextHoriz(short val) {
    this.centerFullTextHoriz = val;
  }

  public short getCenterFullTextID() {
    return centerFullTextID;
  }
  public void setCenterFullTextID(short val) {
    this.centerFullTextID = val;
  }

  public short getCenterFullTextVert() {
    return centerFullTextVert;
  }
  public void setCenterFullTextVert(short val) {
    this.centerFullTextVert = val;
  }

  /**
   * Loads the smart-shape text numbered centerFullTextID and returns "" when the load fails. Any
   * exception is wrapped with a message from the strings table.
   */
  public String getCenterFullText() {
    try {
      final RawText text = new RawText(fx, this.version, Extag.TX_SMART_SHAPE);
      if (!text.load(centerFullTextID)) return "";
      else return text.toString();
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[43]);
    }
  }

  /**
   * Before FIN_2012, dash on shares fontIDLength with getFont/setFont, so a line holds either a
   * dash length or a font there, chosen by its line type.
   */
  public short getDashOn() {
    if (version.GE(Version.FIN_2012)) return dashOn;
    else return this.fontIDLength;
  }
  public void setDashOn(short dashOn) {
    if (version.GE(Version.FIN_2012)) {
      this.dashOn = dashOn;
    } else {
      this.fontIDLength = dashOn;
    }
  }

  /**
   * Before FIN_2012, dash off shares fontSizeSpace with getSize/setSize.
   */
  public short getDashOff() {
    if (version.GE(Version.FIN_2012)) return dashOff;
    else return fontSizeSpace;
  }

  public void setDashOff(short dashOff) {
    if (version.GE(Version.FIN_2012)) {
      this.dashOff = dashOff;
    } else {
      this.fontSizeSpace = dashOff;
    }
  }

  /**
   * Find the efx.
   */
  public short getEfx() {
    return efx;
  }
  public void setEfx(short efx) {
    this.efx = efx;
  }

  /**
   * Same 16-bit join as getBaselineShiftEms. getXmlLineEnd and getName test the sign of this value
   * for hooks, so an end hook written as -64 times the hook length reads back negative.
   */
  int getEndPointData() {
    if (version.GE(Version.FIN_2012)) return endPointData;
    else return (
        ((((int)endArrowDataHi) << 16) & 0xFFFF0000)
        | ((((int)endArrowDataLo)) & 0xFFFF)
    );
  }

  /**
   * Same split as setBaselineShiftEms. The preset value 0xFFFFFFFF from fillBracket becomes Hi -1
   * and Lo -1 in the older layout and reads back as -1.
   */
  void setEndPointData(int value) {
    if (version.GE(Version.FIN_2012)) {
      this.endPointData = value;
    } else {
      this.endArrowDataHi = (short)(
        (value & 0xFFFF0000)
        >> 16
      );
      this.endArrowDataLo = (short)(
        (value & 0xFFFF)
      );
    }
  }

  /**
   * The style of the ending point, one of the EndPoint values.
   * For a hook the sign of the end point data gives its direction.
   */
  public short getEndPointStyleEnd() {
    return endPointStyleEnd;
  }
  public void setEndPointStyleEnd(short val) {
    this.endPointStyleEnd = val;
  }

  public short getEndPointStyleStart() {
    return endPointStyleStart;
  }
  public void setEndPointStyleStart(short val) {
    this.endPointStyleStart = val;
  }

  /**
   * The whole bit set. setFlag replaces every bit that the boolean setters below manage one by
   * one.
   */
  public short getFlag() {
    return flag;
  }
  public void setFlag(short val) {
    this.flag = val;
  }

  /**
   * Before FIN_2012, the font shares fontIDLength with the dash on length.
   */
  public short getFont() {
    if (version.GE(Version.FIN_2012)) return font;
    else return this.fontIDLength;
  }
  public void setFont(short font) {
    if (version.GE(Version.FIN_2012)) {
      this.font = font;
    } else {
      this.fontIDLength = font;
    }
  }

  public short getLeftContTextHoriz() {
    return leftContTextHoriz;
  }
  public void setLeftContTextHoriz(short val) {
    this.leftContTextHoriz = val;
  }

  public short getLeftContTextID() {
    return leftContTextID;
  }
  public void setLeftContTextID(short val) {
    this.leftContTextID = val;
  }

  public short getLeftContTextVert() {
    return leftContTextVert;
  }
  public void setLeftContTextVert(short val) {
    this.leftContTextVert = val;
  }

  public short getLeftStartTextHoriz() {
    return leftStartTextHoriz;
  }
  public void setLeftStartTextHoriz(short val) {
    this.leftStartTextHoriz = val;
  }

  public short getLeftStartTextID() {
    return leftStartTextID;
  }
  public void setLeftStartTextID(short val) {
    this.leftStartTextID = val;
  }

  public short getLeftStartTextVert() {
    return leftStartTextVert;
  }
  public void setLeftStartTextVert(short val) {
    this.leftStartTextVert = val;
  }

  public short getLineAdjustContinueHoriz() {
    return lineAdjustContinueHoriz;
  }
  public void setLineAdjustContinueHoriz(short val) {
    this.lineAdjustContinueHoriz = val;
  }

  public short getLineAdjustEndHoriz() {
    return lineAdjustEndHoriz;
  }
  public void setLineAdjustEndHoriz(short val) {
    this.lineAdjustEndHoriz = val;
  }

  public short getLineAdjustEndVert() {
    return lineAdjustEndVert;
  }
  public void setLineAdjustEndVert(short val) {
    this.lineAdjustEndVert = val;
  }

  public short getLineAdjustStartHoriz() {
    return lineAdjustStartHoriz;
  }
  public void setLineAdjustStartHoriz(short val) {
    this.lineAdjustStartHoriz = val;
  }

  public short getLineAdjustStartVert() {
    return lineAdjustStartVert;
  }
  public void setLineAdjustStartVert(short val) {
    this.lineAdjustStartVert = val;
  }

  /**
   * Before FIN_2012, the code is narrowed into the short lineTypeInfo, so a value above 32767
   * comes back changed. That slot is also what getLineWidth returns.
   */
  public int getLineChar() {
    if (version.GE(Version.FIN_2012)) return lineChar;
    else return this.lineTypeInfo;
  }
  public void setLineChar(int val) {
    if (version.GE(Version.FIN_2012)) {
      this.lineChar = val;
    } else {
      this.lineTypeInfo = (short)val;
    }
  }

  /**
   * Finds the type of line from Finale (0-2).
   */
  public short getLineType() {
    return lineType;
  }

  /**
   * Sets the type of line (0-2).
   * @param val
   *     the type to set (0=solid,1=dashed,2=char).
   */
  public void setLineType(short val) {
    this.lineType = val;
  }

  /**
   * Finds the line width.
   */
  public short getLineWidth() {
    // Before FIN_2012, the width shares lineTypeInfo with the line character. fillLineTypeName
    // sets only the one that suits the chosen type.
    if (version.GE(Version.FIN_2012)) return lineWidth;
    else return this.lineTypeInfo;
  }
  public void setLineWidth(short width) {
    if (version.GE(Version.FIN_2012)) {
      this.lineWidth = width;
    } else {
      this.lineTypeInfo = width;
    }
  }

  public short getRightEndTextHoriz() {
    return rightEndTextHoriz;
  }
  public void setRightEndTextHoriz(short val) {
    this.rightEndTextHoriz = val;
  }

  public short getRightEndTextID() {
    return rightEndTextID;
  }
  public void setRightEndTextID(short val) {
    this.rightEndTextID = val;
  }

  public short getRightEndTextVert() {
    return rightEndTextVert;
  }
  public void setRightEndTextVert(short val) {
    this.rightEndTextVert = val;
  }

  /**
   * Before FIN_2012, the size shares fontSizeSpace with the dash off length.
   */
  public short getSize() {
    if (version.GE(Version.FIN_2012)) return size;
    else return this.fontSizeSpace;
  }
  public void setSize(short value) {
    if (version.GE(Version.FIN_2012)) {
      this.size = value;
    } else {
      this.fontSizeSpace = value;
    }
  }

  /**
   * Same 16-bit join as the other point data. fillBracket stores 1 for a preset start and plus or
   * minus 64 times the default hook length for a hook.
   */
  int getStartPointData() {
    if (version.GE(Version.FIN_2012)) return startPointData;
    else return (
        ((((int)startArrowDataHi) << 16) & 0xFFFF0000)
        | ((((int)startArrowDataLo)) & 0xFFFF)
    );
  }
  void setStartPointData(int value) {
    if (version.GE(Version.FIN_2012)) {
      this.startPointData = value;
    } else {
      this.startArrowDataHi = (short)(
        (value & 0xFFFF0000)
        >> 16
      );
      this.startArrowDataLo = (short)(
        (value & 0xFFFF)
      );
    }
  }

  /**
   * Find if it is a horizontal line.
   */
  public boolean isHorizontal() {
    // Each boolean getter tests one mask against flag. The setters go through setFlagBit, so the
    // other bits stay as they were.
    return (flag & Flags.HORIZONTAL) != 0;
  }
  public void setHorizontal(boolean on) {
    setFlagBit(Flags.HORIZONTAL, on);
  }

  public boolean isLineAdjustContHoriz() {
    return (flag & Flags.LINE_ADJUST_CONT_HORIZ) !=0;
  }
  public void setLineAdjustContHoriz(boolean on) {
    setFlagBit(Flags.LINE_ADJUST_CONT_HORIZ, on);
  }

  public boolean isLineAdjustEndHoriz() {
    return (flag & Flags.LINE_ADJUST_END_HORIZ) !=0;
  }
  public void setLineAdjustEndHoriz(boolean on) {
    setFlagBit(Flags.LINE_ADJUST_END_HORIZ, on);
  }

  public boolean isLineAdjustStartHoriz() {
    return (flag & Flags.LINE_ADJUST_START_HORIZ) !=0;
  }
  public void setLineAdjustStartHoriz(boolean on) {
    setFlagBit(Flags.LINE_ADJUST_START_HORIZ, on);
  }

  /**
   * Matches the name exactly against four table entries. Any other name, including "", becomes a
   * solid line with the importer's default thickness, so lineType is always set. The tilde and dot
   * cases both make CHARACTER lines sized from the music font. The dashed case also takes the
   * default dash and space lengths.
   */
  private void fillLineTypeName(String lineTypeString, FinaleFromXml importer) {
    try {
      if (lineTypeString.equals(strings[39])) {
        lineType = LineType.SOLID;
        setLineWidth(importer.getDefaultLineThickness());
        return;
      }
      if (lineTypeString.equals(strings[41])) {
        lineType = LineType.DASHED;
        setLineWidth(importer.getDefaultLineThickness());
        setDashOn((short)importer.getDefaultDashLength());
        setDashOff((short)importer.getDefaultDashSpace());
        return;
      }
      if (lineTypeString.equals(strings[38])) {
        lineType = LineType.CHARACTER;
        setLineChar((int)'~');
        setSize(importer.getMusicFont().getSize());
        return;
      }
      if (lineTypeString.equals(strings[42])) {
        lineType = LineType.CHARACTER;
        setLineChar((int)'.');
        setSize(importer.getMusicFont().getSize());
        return;
      }
      /* else make a simple line of line_thickness */
      lineType = LineType.SOLID;
      setLineWidth(importer.getDefaultLineThickness());
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[55]);
    }
  }

  /**
   * Returns false with no change for a line that is not DASHED. Empty or unparsable text counts as
   * 0. Each number is multiplied by Position.defaultEvpuFactor and 64 and then rounded, which is
   * the inverse of addDashFormatting.
   */
  private boolean fillDashSpaceLength(String dash, String space) {
    try {
      if (lineType != LineType.DASHED) return false;
      double onNum=0., offNum=0.;
      if (dash.length() > 0)
        try { onNum = Double.parseDouble(dash); }
        catch (NumberFormatException nfe) { onNum=0.; }
      if (space.length() > 0)
        try { offNum = Double.parseDouble(space); }
        catch (NumberFormatException nfe) { offNum=0.; }
      short dashOn = (short)Math.round(onNum * Position.defaultEvpuFactor * 64.);
      short dashOff = (short)Math.round(offNum * Position.defaultEvpuFactor * 64.);
      // A rounded result of 0 or less leaves the existing default in place. The return value says
      // whether at least one length was written, which createFromXml uses to decide whether the
      // line is worth creating.
      boolean didOne = false;
      if (dashOn > 0) { setDashOn(dashOn); didOne = true; }
      if (dashOff > 0) { setDashOff(dashOff); didOne = true; }
      return didOne;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[44]);
    }
  }

  /**
   * Builds the label text for a trill line from the music font's caret prefix, the trill symbol,
   * and optional start and end abbreviations looked up as symbols in that font. Fields are written
   * only after the text is created, so a failed create leaves the record unchanged and returns
   * false.
   */
  private boolean fillTrill(
    String abbrTextL,
    String abbrTextR,
    FinaleFromXml importer
  ) {
    try {
      boolean noErrors = true;
      int testSym;

      final DefaultFontPrefs font = importer.getMusicFont();
      StringBuffer label = new StringBuffer(font.carets());
      final MusicFont trillFontObj = MusicFont.getFont(fx, font.getFontName());
      int sym = trillFontObj.getSymbol(strings[4]);

      short textVert = 0;

      // An abbreviation with no matching symbol (getSymbol not above 0) is left out. The
      // separators around the trill symbol depend only on whether the abbreviation strings are
      // non-empty.
      if (abbrTextL.length() > 0) {
        testSym = trillFontObj.getSymbol(abbrTextL);
        if (testSym > 0) {
          label.append(strings[2]);
          label.appendCodePoint(testSym);
          label.append(strings[7]);
          label.append(strings[6]);
          textVert = 117;
        }
        label.append(strings[5]);
        label.appendCodePoint(sym);
      }
      else {
        if (abbrTextR.length() > 0) {
          label.append(strings[9]);
          label.appendCodePoint(sym);
        }
        else {
          label.appendCodePoint(sym);
        }
      }

      // A found end symbol sets textVert to 88, overriding the 117 set by a found start symbol.
      if (abbrTextR.length() > 0) {
        testSym = trillFontObj.getSymbol(abbrTextR);
        if (testSym > 0) {
          label.append(strings[7]);
          label.append(strings[6]);
          if (abbrTextL.length() > 0) {
            label.append(strings[8]);
          }
          else {
            label.append(strings[3]);
          }
          label.appendCodePoint(testSym);
          textVert = 88;
        }
      }

      final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      text.setText(label.toString());

      // The text must be created before its number can be stored in leftStartTextID.
      noErrors = text.create((short)-1);
      if (noErrors) {
        /* set up Trill fields in lineInfo record */
        lineType = LineType.CHARACTER; // char
        setLineChar((int)'~');
        setSize(font.getSize());
        leftStartTextID = text.getRawTextNumber();
        setLineAdjustStartHoriz(true);
        setHorizontal(true);
        // The same -88 baseline shift is used for the text lines built in createFromXml.
        setBaselineShiftEms(-88);
        leftStartTextVert = textVert;
      }
      return noErrors;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }

  /**
   * Adds the line style specific formatting to the rule element.
   *
   * @param element To decorate with dash formatting.
   */
  public void addDashFormatting(Element element) {
    // Only DASHED lines get dash formatting. Stored values are divided by 64 and
    // Position.defaultEvpuFactor, reversing fillDashSpaceLength, and are read through the
    // accessors so older versions use the shared fields.
    try {
      if (lineType == LineType.DASHED) {
        DomTools.addDashFormatting(
          element,
          getDashOn() / 64. / Position.defaultEvpuFactor,
          getDashOff() / 64. / Position.defaultEvpuFactor
        );
      }
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }

  /**
   * @return a String of what the xml line type is called.
   */
  public String getXmlLineType() {
    // Inverse of fillLineTypeName for its known names. SOLID and DASHED map directly, CHARACTER
    // maps by its character, and any other type or character gives "".
    try {
      switch (lineType) {
        case LineType.SOLID:
          return strings[39];
        case LineType.DASHED:
          return strings[41];
        case LineType.CHARACTER:
          /* custom character */
          switch (getLineChar()) {
            case ' ':           return strings[13];
            case '.':           return strings[42];
            case '~':           return strings[38];
            default:            return "";
          }
      }
      return "";
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[40]);
    }
  }

  /**
   * isEnd chooses the end style or the start style. It compares against the same table entries
   * that fillBracket reads: 12 and 14 for positive and negative hooks, 15 for preset, and 10 or 13
   * for a plain end. NONE returns entry 10 only when abbrevText is empty.
   */
  public String getXmlLineEnd(boolean isEnd, String abbrevText) {
    try {
      if (isEnd) {
        switch (endPointStyleEnd) {
          case EndPoint.HOOK:
            if (getEndPointData() == 0) return strings[13];
            else if (getEndPointData() < 0) return strings[14];
            else return strings[12];
          case EndPoint.NONE:
            return (abbrevText.equals("")) ? strings[10] : strings[13];
          // CUSTOM leaves the switch and falls to the same result as an unknown style.
          case EndPoint.CUSTOM:
            /* ignore */
            break;
          case EndPoint.PRESET:
            return strings[15];
        }
        return strings[13];
      }
      else {
        switch (endPointStyleStart) {
          case EndPoint.HOOK:
            if (getStartPointData() == 0) return strings[13];
            else if (getStartPointData() < 0) return strings[14];
            else return strings[12];
          case EndPoint.NONE:
            return (abbrevText.equals("")) ? strings[10] : strings[13];
          case EndPoint.CUSTOM:
            /* ignore */
            break;
          case EndPoint.PRESET:
            return strings[15];
        }
        return strings[13];
      }
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[11]);
    }
  }

  /**
   * Makes a name for the line.
   */
  public String getName(FinaleFromXml importer, Document doc) {
    // Builds a name in stages. A side counts as present only when its text loads and is non-empty.
    // With no center text, a name is built from the line type and the end styles. With center text
    // and no side texts, the lookup or the type-plus-text form is tried. With center text and any
    // side text, the name stays empty.
    try {
      StringBuffer default_name = new StringBuffer();
      final RawText startText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      final RawText centerText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      final RawText endText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      boolean left = false;
      boolean center = false;
      boolean right = false;
      boolean both_left = false;
      boolean both_right = false;
      if (startText.load(leftStartTextID))
        left = startText.getText().length() > 0;
      if (centerText.load(centerFullTextID))
        center = centerText.getText().length() > 0;
      if (endText.load(rightEndTextID))
        right = endText.getText().length() > 0;

      /* Look for ends that use the shared bracket text */
      if ((left) && (endPointStyleStart == EndPoint.NONE) && startText.toString().equals("")) {
        both_left = true;
        left = false;
        if (importer.getBothBracketTextID() == 0)
          importer.setBothBracketTextID(leftStartTextID);
      }
      if ((right) && (endPointStyleEnd == EndPoint.NONE) && endText.toString().equals("")) {
        both_right = true;
        right = false;
        if (importer.getBothBracketTextID() == 0)
          importer.setBothBracketTextID(rightEndTextID);
      }

      // Lines with a custom start or end style get no default name.
      if (!center) {
        if ((endPointStyleStart != EndPoint.CUSTOM)
        && (endPointStyleEnd != EndPoint.CUSTOM)) {
          default_name.append(strings[24]);

          String lineTypeString = getXmlLineType();
          if (lineTypeString.length() > 0) {
            default_name.append('-');
            default_name.append(lineTypeString);
          }

          /* first the way the line starts */
          switch (endPointStyleStart) {
            case EndPoint.HOOK:
              if (getStartPointData() == 0) {
                if (both_left) default_name.append(strings[21]);
                else default_name.append(strings[18]);
              }
              else if (getStartPointData() < 0) default_name.append(strings[25]);
              else default_name.append(strings[22]);
              break;
            case EndPoint.PRESET:
              default_name.append(strings[26]);
              break;
            case EndPoint.NONE:
              if (both_left) default_name.append(strings[21]);
              else default_name.append(strings[18]);
              break;
          }

          /* then check the way the line ends */
          switch (endPointStyleEnd) {
            case EndPoint.HOOK:
              if (getEndPointData() == 0) {
                if (both_right) default_name.append(strings[32]);
                else default_name.append(strings[28]);
              }
              else if (getEndPointData() < 0) default_name.append(strings[29]);
              else default_name.append(strings[31]);
              break;
            case EndPoint.PRESET:
              default_name.append(strings[16]);
              break;
            case EndPoint.NONE:
              if (both_right) default_name.append(strings[32]);
              else default_name.append(strings[28]);
              break;
          }

          /* a name without any distinguishing part is replaced */
          if (default_name.toString().equals(strings[20]))
            default_name = new StringBuffer(strings[33]);
        }
      }
      else if ((!left) && (!right)) {
        // A CHARACTER line with a space character is the text-line form that createFromXml builds,
        // so its name comes from the hammerPulls lookup.
        if ((lineType == LineType.CHARACTER) && (getLineChar() == (int)' ')) {
          final String abbrevText = centerText.toString().trim();
          default_name.append(hammerPulls.get(abbrevText));
        }
        else {
          final String abbrevText = centerText.toString().trim();
          final String lineTypeString = getXmlLineType();
          // The center text must start with the given prefix after lower-casing, and the line type
          // must have an XML name; otherwise the name stays empty.
          if (abbrevText.toLowerCase().startsWith(strings[19])
          && (lineTypeString.length() > 0)) {
            default_name.append(strings[27]);
            default_name.append(lineTypeString);
            default_name.append('-');
            default_name.append(abbrevText);
          }
        }
      }

      // Side names are added only to a name that already exists.
      if (default_name.length() > 0) {
        if (left) {
          MusicText musicText = new MusicText(fx, getVersion());
          musicText.createXml(doc, this, false);
          // With no right text, a left music text whose name begins with the trill prefix replaces
          // a default name equal to entry 17 instead of being put in front of it. An empty left
          // name clears the whole result.
          if ((!right)
          && (musicText.getName().startsWith(strings[23]))
          && (default_name.toString().equals(strings[17])))
            /* then take left name */
            default_name = new StringBuffer(musicText.getName());
          else if (musicText.getName().length() > 0) {
            default_name.insert(0, '-');
            default_name.insert(0, musicText.getName());
          }
          else
            /* don't take left name */
            default_name = new StringBuffer();
        }
        // The right music text is built with the flag true, and its name is appended after a
        // hyphen. An empty right name clears the result.
        if (right) {
          MusicText musicText = new MusicText(fx, getVersion());
          musicText.createXml(doc, this, true);
          if (musicText.getName().length() > 0) {
            default_name.append('-');
            default_name.append(musicText.getName());
          }
          else
            /* don't take right name */
            default_name = new StringBuffer();
        }
      }
      return default_name.toString();
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[30]);
    }
  }

  /**
   * Create a new line object from the string.
   *
   * @param line
   *     the line to create
   */
  public static CustomLineDefinition createFromXml(
    Pdk fx,
    String line,
    FinaleFromXml importer
  ) {
    // Parses one line description and returns a newly created record, or null when the text fits
    // no known form or a create step fails. Stages run in order, each trimming xmlString: an
    // optional abbreviation prefix, a custom name, and extended dash and space values. Then the
    // first match among text line, dashed line, bracket, trill and plain line type wins.
    // Exceptions are wrapped with a table message.
    try {
      String xmlString = line; // xml string fragment for examining
      String abbrevText = ""; // abbreviation of the name
      String customName = ""; // text shown in the center of the line
      /* Used for use of the dash and space extended categories */
      String dashLength = null; // length of the dash
      String spaceLength = null; // length of the space

      DefaultFontPrefs text_font = importer.getTextFont();
      final Version version = importer.getVersion();

      if (xmlString.startsWith(strings[51])) {
        xmlString = xmlString.substring(5); // take off the identifier
        // The abbreviation gets its own DefaultFontPrefs built from the text font and set plain
        // before any style is added.
        DefaultFontPrefs abbr_font = new DefaultFontPrefs(fx, version);
        abbr_font.copyFrom(text_font);

        abbr_font.setEfx(Efx.setPlain(abbr_font.getEfx(), true));
        if (xmlString.startsWith("")) {
          xmlString = xmlString.substring(1);
          abbr_font.setEfx(Efx.setBold(abbr_font.getEfx(), true));
        }
        if (xmlString.startsWith("")) {
          xmlString = xmlString.substring(1);
          abbr_font.setEfx(Efx.setItalic(abbr_font.getEfx(), true));
        }
        if (xmlString.startsWith("")) {
          xmlString = xmlString.substring(1);
          abbr_font.setEfx(Efx.setUnderline(abbr_font.getEfx(), true));
        }
        if (xmlString.startsWith("")) {
          xmlString = xmlString.substring(1);
          abbr_font.setEfx(Efx.setStrikeout(abbr_font.getEfx(), true));
        }
        if (xmlString.startsWith("")) {
          xmlString = xmlString.substring(1);
        }

        // Text before the marker becomes the abbreviation, prefixed with the abbreviation font's
        // carets. A marker at position 0 only gets skipped, and a missing marker leaves xmlString
        // as it was.
        int index = xmlString.indexOf(strings[52]);
        if (index > 0) {
          abbrevText = abbr_font.carets() + xmlString.substring(0, index);
          xmlString = xmlString.substring(index+10);
        }
        else if (index == 0) {
          xmlString = xmlString.substring(10);
        }
      }

      // A custom name is looked for only when there is no abbreviation. Each form drops its
      // fixed-length prefix, and text no longer than that prefix gives an empty name.
      if (abbrevText.length() == 0) {
        if (xmlString.startsWith(strings[47])) {
          if (xmlString.length() > 10)
            customName = xmlString.substring(10);
        }
        else
        if (xmlString.startsWith(strings[50])) {
          if (xmlString.length() > 9) {
              customName = xmlString.substring(9);
          } else {
              customName = "";
          }
        }
      }

      /* dashed line */
      if ((customName.length() == 0) && xmlString.startsWith(strings[33])) {
        // Both lengths become "" here, and the dashed branch below relies on this. Only import
        // version 30 or higher, or the schema flag, carries values. The space part is cut off
        // first so the dash part found next excludes it.
        dashLength = spaceLength = "";
        if ((importer.getImportVersion() >= 30)
            || importer.isUsingOsfpvgSchema()) {
          int index = xmlString.indexOf(strings[36]);
          if (index >= 0) {
            spaceLength = xmlString.substring(index + 6);
            xmlString = xmlString.substring(0, index);
          }
          index = xmlString.indexOf(strings[34]);
          if (index >= 0) {
            dashLength = xmlString.substring(index + 5);
            xmlString = xmlString.substring(0, index);
          }
        }
      }

      /* text line */
      if (customName.length() > 0) {
        final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
        text.setText(text_font.carets() + customName);
        if (text.create((short)-1)) {
          final CustomLineDefinition customLine = new CustomLineDefinition(fx, version);
          customLine.lineType = LineType.CHARACTER;
          customLine.setLineChar((int)' ');
          customLine.setSize(importer.getMusicFont().getSize());
          customLine.centerFullTextID = text.getRawTextNumber();
          customLine.centerFullTextVert = 7;
          customLine.setBaselineShiftEms(-88);
          if (customLine.create((short)-1)) return customLine;
        }
        return null;
      }

      int startPos;
      /* Dash and Space Length */
      if ((xmlString.startsWith(strings[33]))
        && (
          (abbrevText.length() > 0)
          || (dashLength.length() > 0)
          || (spaceLength.length() > 0)
        )
      ) {
        // Reached only when the dashed prefix matched. The earlier block ran with an empty custom
        // name, so dashLength and spaceLength are non-null here.
        final CustomLineDefinition customLine = new CustomLineDefinition(fx, version);
        customLine.lineType = LineType.DASHED;
        customLine.setLineWidth(importer.getDefaultLineThickness());
        customLine.setDashOn((short)importer.getDefaultDashLength());
        customLine.setDashOff((short)importer.getDefaultDashSpace());

        /* these may be absent, but want value for horiz check below */
        boolean specified_dash_space = false;
        // noErrors stays false without an abbreviation, so the line is created only if an
        // abbreviation text was made or a dash length was actually written.
        boolean noErrors = false;
        if ((importer.getImportVersion() >= 30)
            || importer.isUsingOsfpvgSchema()) {
          specified_dash_space =
            customLine.fillDashSpaceLength(dashLength, spaceLength);
        }
        /* do abbreviation name */
        if (abbrevText.length() > 0) {
          final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
          text.setText(abbrevText);

          noErrors = text.create((short)-1);
          if (noErrors) {
            customLine.leftStartTextID = text.getRawTextNumber();
            customLine.leftStartTextVert = -4;
            // Sets the short offset field. The next call sets the flag bit of the same name
            // through the boolean overload.
            customLine.lineAdjustStartHoriz = 0x0006;
            customLine.setLineAdjustStartHoriz(true);
            customLine.setHorizontal(true);
          }
        }
        if (noErrors || specified_dash_space) {
          noErrors = customLine.create((short)-1);
          if (noErrors) return customLine;
        }
        return null;
      }

      // A bracket needs non-empty both-ends, open and close parts after its fixed 8-character
      // prefix is dropped; otherwise null is returned.
      if (xmlString.startsWith(strings[24])) {
        /* import the bracket */
        xmlString = xmlString.substring(8);

        String strBothEnds = ""; // description of both ends
        String openString = ""; // description of the open end
        String closeString = ""; // description of the close end

        // Each marker's fixed length is skipped so the next part starts right after it.
        int index = xmlString.indexOf(strings[53]);
        if (index >= 0) {
          strBothEnds = xmlString.substring(0, index);
          xmlString = xmlString.substring(index + 7);
          index = xmlString.indexOf(strings[49]);
          if (index >= 0) {
            openString = xmlString.substring(0, index);
            closeString = xmlString.substring(index + 6);
          }
        }

        if ((strBothEnds.length() > 0)
          && (openString.length() > 0)
          && (closeString.length() > 0)
        ) {
          final CustomLineDefinition customLine = new CustomLineDefinition(fx, version);
          boolean noErrors = customLine.fillBracket(
            strBothEnds,
            openString,
            closeString,
            abbrevText,
            importer
          );
          if (noErrors) {
            noErrors = customLine.create((short)-1);
            if (noErrors) return customLine;
          }
        }
        return null;
      }

      /* Trill */
      if ((abbrevText.length() == 0)
        && (xmlString.startsWith(strings[23]))
      ) {
          // The start and end abbreviations are taken from just after their 7-character markers.
          startPos = xmlString.indexOf(strings[46]);
          int index;
          String strStartAbbr = "";

          if (startPos >= 0) {
              strStartAbbr = xmlString.substring(startPos + 7);
              index = strStartAbbr.indexOf("");
              if (index >= 0) {
                  strStartAbbr = strStartAbbr.substring(0, index);
              }
          }

          String strEndAbbr = "";
          startPos = xmlString.indexOf(strings[54]);
          if (startPos >= 0) {
              strEndAbbr = xmlString.substring(startPos + 7);
              index = strEndAbbr.indexOf("");
              if (index >= 0) {
                  strEndAbbr = strEndAbbr.substring(0, index);
              }
          }

          /* create the trill line info record */
          final CustomLineDefinition trillLine = new CustomLineDefinition(fx, version);
          // fillTrill sets the fields only when its text was created, so a false result leaves
          // nothing to create.
          boolean noErrors = trillLine.fillTrill(strStartAbbr, strEndAbbr, importer);
          if (noErrors) {
              noErrors = trillLine.create((short)-1);
              if (noErrors) {
                  return trillLine;
              }
          }
          return null;
      }

      /* find any line types for which we need to create a custom line */
      if ((xmlString.startsWith(strings[48]))
          && (abbrevText.length() == 0))
      {
          // The part after a fixed 10-character prefix is split at a separator into the type name
          // and optional center text. A separator at the last position gives no center text.
          String strXmlType = xmlString.substring(10);
          int index = strXmlType.indexOf("");
          String centerText = "";
          if (index >= 0) {
              if (index < (strXmlType.length() - 1)) {
                  centerText = strXmlType.substring(index + 1);
              }
              strXmlType = strXmlType.substring(0, index);
          }
          final CustomLineDefinition customLine = new CustomLineDefinition(fx, version);
          // fillLineTypeName always sets a type, falling back to a solid line.
          customLine.fillLineTypeName(strXmlType, importer);

          boolean noErrors = true;
          if (centerText.length() > 0) {
              final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
              // The center text is written in italic.
              text_font.setEfx(Efx.setItalic(text_font.getEfx(), true));
              text.setText(text_font.carets() + centerText);
              noErrors = text.create((short)-1);
              if (noErrors) {
                  customLine.centerFullTextID = text.getRawTextNumber();
                  customLine.centerFullTextVert = 12;
              }
          }

          if (noErrors) {
              noErrors = customLine.create((short)-1);
              if (noErrors) {
                  return customLine;
              }
          }
      }

      return null;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[45]);
    }
  }

  /**
   * Fills a bracket from its both-ends, open and close parts, plus an optional short form. The
   * line type and any dash or space values come from the both-ends part. noErrors becomes false
   * once a text create fails, and later text creates are then skipped.
   */
  private boolean fillBracket(
    String whichBoth,
    String strOpenEnd,
    String strClosedEnd,
    String shortForm,
    FinaleFromXml importer
  ) {
    try {
      String strBothEnds = whichBoth;
      String strDash = "";
      String strSpace = "";
      boolean noErrors = true;

      /* Split off the dash and space lengths */
      int startPos = strBothEnds.indexOf(strings[36]);
      if (startPos >= 0) {
        strSpace = strBothEnds.substring(startPos + 6);
        strBothEnds = strBothEnds.substring(0, startPos);
      }

      startPos = strBothEnds.indexOf(strings[34]);
      if (startPos >= 0) {
        strDash = strBothEnds.substring(startPos + 5);
        strBothEnds = strBothEnds.substring(0, startPos);
      }

      fillLineTypeName(strBothEnds, importer);

      // Open-end tokens match those getXmlLineEnd writes. An unmatched token leaves the start with
      // no end style.
      if (strOpenEnd.equals(strings[13])) {
        endPointStyleStart = EndPoint.NONE;
      }
      else if (strOpenEnd.equals(strings[15])) {
        endPointStyleStart = EndPoint.PRESET;
        this.setStartPointData(0x00000001);
      }
      else if (strOpenEnd.equals(strings[12])) {
        endPointStyleStart = EndPoint.HOOK;
        this.setStartPointData(64 * importer.getDefaultHookLength());
      }
      else if (strOpenEnd.equals(strings[14])) {
        endPointStyleStart = EndPoint.HOOK;
        this.setStartPointData(-64 * importer.getDefaultHookLength());
      }
      else if (strOpenEnd.equals(strings[10])) {
        // Reuses the importer's shared bracket text when one exists. Otherwise it creates one and
        // records it on the importer so later lines share the same text.
        endPointStyleStart = EndPoint.NONE;
        /* check for previous occurrence */
        short bothBracketTextID = importer.getBothBracketTextID();
        if (bothBracketTextID > 0)
          leftStartTextID = bothBracketTextID;
        else
        {
          final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
          text.setText(importer.getTextFont().carets() + "|");
          noErrors = text.create((short)-1);
          if (noErrors) {
            leftStartTextID = text.getRawTextNumber();
            importer.setBothBracketTextID(leftStartTextID);
          }
        }
        // With a bracket text, the start is marked for horizontal adjustment and lowered by 8.
        // Without one, the start stays NONE and uses a straight edge.
        if (leftStartTextID > 0) {
          /* use bracket char */
          leftStartTextVert = -8;
          setLineAdjustStartHoriz(true);
        }
        else
          /* use straight edge */
          endPointStyleStart = EndPoint.NONE;
      }
      else endPointStyleStart = EndPoint.NONE;

      // Close-end tokens mirror the open end, storing -1 for preset instead of 1.
      if (strClosedEnd.equals(strings[13])) {
        endPointStyleEnd = EndPoint.NONE;
      }
      else if (strClosedEnd.equals(strings[15])) {
        endPointStyleEnd = EndPoint.PRESET;
        this.setEndPointData(0xFFFFFFFF);
      }
      else if (strClosedEnd.equals(strings[12])) {
        endPointStyleEnd = EndPoint.HOOK;
        this.setEndPointData(64 * importer.getDefaultHookLength());
      }
      else if (strClosedEnd.equals(strings[14])) {
        endPointStyleEnd = EndPoint.HOOK;
        this.setEndPointData(-64 * importer.getDefaultHookLength());
      }
      else if (strClosedEnd.equals(strings[10])) {
        endPointStyleEnd = EndPoint.NONE;
        final short bothBracketTextID = importer.getBothBracketTextID();
        if (bothBracketTextID > 0)
          rightEndTextID = bothBracketTextID;
        else
        {
          final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
          text.setText(importer.getTextFont().carets() + "");
          // The right text is created only if the left one succeeded, so one failure stops further
          // creates.
          if (noErrors) {
            noErrors = text.create((short)-1);
            if (noErrors) {
              rightEndTextID = text.getRawTextNumber();
              importer.setBothBracketTextID(rightEndTextID);
            }
          }
        }
        if (rightEndTextID > 0) {
          /* use bracket char */
          rightEndTextVert = -8;
          setLineAdjustEndHoriz(true);
        }
        else
          /* use straight edge */
          endPointStyleEnd = EndPoint.NONE;
      }
      else endPointStyleEnd = EndPoint.NONE;

      // fillDashSpaceLength itself ignores lines that are not DASHED.
      if ((strDash.length() > 0)
      || (strSpace.length() > 0))
        if ((importer.getImportVersion() >= 30)
            || importer.isUsingOsfpvgSchema())
          /* set length of space and length of dash */
          /* automatically tests that linetype is 1 */
          fillDashSpaceLength(strDash, strSpace);

      // The short form replaces leftStartTextID, including a shared bracket text set above. Entry
      // 37 is appended only when such a left text already existed.
      if (shortForm.length() > 0) {
        /* short_form */
        String abbrevText = shortForm;
        if (leftStartTextID > 0)
          abbrevText += strings[37];
        final RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
        text.setText(abbrevText);
        if (noErrors) {
          noErrors = text.create((short)-1);
          if (noErrors) {
            leftStartTextID = text.getRawTextNumber();
            leftStartTextVert = -4;
            lineAdjustStartHoriz = 0x0006;
            setLineAdjustStartHoriz(true);
          }
        }
      }
      return noErrors;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[35]);
    }
  }

  /* DATA */
  private static final String[] strings = new String[] {
    /*0*/  decodeString(decodeChars("")),
    /*1*/  decodeString(decodeChars("")),
    /*2*/  decodeString(decodeChars("")),
    /*3*/  decodeString(decodeChars("")),
    /*4*/  decodeString(decodeChars("")),
    /*5*/  decodeString(decodeChars("")),
    /*6*/  decodeString(decodeChars("")),
    /*7*/  decodeString(decodeChars("")),
    /*8*/  decodeString(decodeChars("")),
    /*9*/  decodeString(decodeChars("")),
    /*10*/ decodeString(decodeChars("")),
    /*11*/ decodeString(decodeChars("")),
    /*12*/ decodeString(decodeChars("")),
    /*13*/ decodeString(decodeChars("")),
    /*14*/ decodeString(decodeChars("")),
    /*15*/ decodeString(decodeChars("")),
    /*16*/ decodeString(decodeChars("")),
    /*17*/ decodeString(decodeChars("")),
    /*18*/ decodeString(decodeChars("")),
    /*19*/ decodeString(decodeChars("")),
    /*20*/ decodeString(decodeChars("")),
    /*21*/ decodeString(decodeChars("")),
    /*22*/ decodeString(decodeChars("")),
    /*23*/ decodeString(decodeChars("")),
    /*24*/ decodeString(decodeChars("")),
    /*25*/ decodeString(decodeChars("")),
    /*26*/ decodeString(decodeChars("")),
    /*27*/ decodeString(decodeChars("")),
    /*28*/ decodeString(decodeChars("")),
    /*29*/ decodeString(decodeChars("")),
    /*30*/ decodeString(decodeChars("")),
    /*31*/ decodeString(decodeChars("")),
    /*32*/ decodeString(decodeChars("")),
    /*33*/ decodeString(decodeChars("")),
    /*34*/ decodeString(decodeChars("")),
    /*35*/ decodeString(decodeChars("")),
    /*36*/ decodeString(decodeChars("")),
    /*37*/ decodeString(decodeChars("")),
    /*38*/ decodeString(decodeChars("")),
    /*39*/ decodeString(decodeChars("")),
    /*40*/ decodeString(decodeChars("")),
    /*41*/ decodeString(decodeChars("")),
    /*42*/ decodeString(decodeChars("")),
    /*43*/ decodeString(decodeChars("")),
    /*44*/ decodeString(decodeChars("")),
    /*45*/ decodeString(decodeChars("")),
    /*46*/ decodeString(decodeChars("")),
    /*47*/ decodeString(decodeChars("")),
    /*48*/ decodeString(decodeChars("")),
    /*49*/ decodeString(decodeChars("")),
    /*50*/ decodeString(decodeChars("")),
    /*51*/ decodeString(decodeChars("")),
    /*52*/ decodeString(decodeChars("")),
    /*53*/ decodeString(decodeChars("")),
    /*54*/ decodeString(decodeChars("")),
    /*55*/ decodeString(decodeChars(""))
  };

  /* Undoes the XOR obfuscation of the string table, first step. */
  private static char[] decodeChars(String str) {
    // A single-character string gets one extra XOR with a fixed value before the common key.
    // Longer or empty strings pass through unchanged. The array is changed in place and returned.
    final char[] values = str.toCharArray();
    if (values.length == 1) {
      values[0] ^= 0x5e;
    }
    return values;
  }
  /* Undoes the XOR obfuscation of the string table with a five-value key. */
  private static String decodeString(char[] values) {
    // Each character is XORed with a key that cycles every five positions. Because XOR is its own
    // inverse, the same key applied again restores the input. The result is interned, so equal
    // entries share one String instance.
    for (int i = 0; i < values.length; i++) {
      int key;
      switch (i % 5) {
        case 0:  key = 63; break;
        case 1:  key = 89; break;
        case 2:  key = 33; break;
        case 3:  key = 60; break;
        default: key = 94; break;
      }
      values[i] ^= key;
    }
    return new String(values).intern();
  }

}
