/*
 * Holds the settings of one multimeasure rest record of type OT_MULTIMEASURE_REST as short fields,
 * with one boolean packed into the flag word through a private bit mask. The span of the rest lies
 * after its comparer, read through the inherited getCmper, and before stopBefore, which is how
 * inRest decides membership. The two copyFrom methods fill this object from a settings source or
 * from another rest, and deleteAll steps through a document's rest records with one reused
 * instance, deleting each one it reaches. Failures in these helpers are rewrapped as
 * DoletRuntimeException with their own message entry.
 */
package com.talvovia.finaletools;

//
// Multimeasure Rest definition
//
final class MultimeasureRest extends OtherNoInci {

  //
  // constructor(s)
  //
  MultimeasureRest(final Pdk doc) {
    super(doc, Extag.OT_MULTIMEASURE_REST);
  }

  //
  // non-serialized field helper(s)
  //
  private void setFlagBit(final short bits, final boolean value) {
    // When value is true the bits are ORed in, otherwise ANDed with their complement, and other
    // bits keep their state; for example flag 0x0003 cleared with bits 0x0001 gives 0x0002. The
    // compound assignment narrows the int result back to short.
    if (value) {
      flag |= bits;
    } else {
      flag &= ~bits;
    }
  }

  //
  // public accessor(s)
  //
  public short getAdjustEndPoint() {
    return adjustEndPoint;
  }

  public void setAdjustEndPoint(final short val) {
    adjustEndPoint = val;
  }

  public short getAdjustStartPoint() {
    return adjustStartPoint;
  }

  public void setAdjustStartPoint(final short val) {
    adjustStartPoint = val;
  }

  public short getFlag() {
    return flag;
  }

  public void setFlag(final short val) {
    flag = val;
  }

  public short getHorizNumberAdjust() {
    return horizNumberAdjust;
  }

  public void setHorizNumberAdjust(final short val) {
    horizNumberAdjust = val;
  }

  public short getMeasureWidth() {
    return measureWidth;
  }

  public void setMeasureWidth(final short val) {
    measureWidth = val;
  }

  public short getShape() {
    return shape;
  }

  public void setShape(final short val) {
    shape = val;
  }

  public short getSpaceBetween() {
    return spaceBetween;
  }

  public void setSpaceBetween(final short val) {
    spaceBetween = val;
  }

  public short getStartNumbering() {
    return startNumbering;
  }

  public void setStartNumbering(final short val) {
    startNumbering = val;
  }

  public short getStopBefore() {
    return stopBefore;
  }

  public void setStopBefore(final short val) {
    stopBefore = val;
  }

  public short getSymbolMeasures() {
    return symbolMeasures;
  }

  public void setSymbolMeasures(final short val) {
    symbolMeasures = val;
  }

  public short getVertNumberAdjust() {
    return vertNumberAdjust;
  }

  public void setVertNumberAdjust(final short val) {
    vertNumberAdjust = val;
  }

  public boolean isUseSymbols() {
    // Tests only the low bit of flag, so a setFlag call with any odd value also turns this on.
    return (flag & Flags.USE_SYMBOLS) != 0;
  }

  public void setUseSymbols(final boolean val) {
    setFlagBit(Flags.USE_SYMBOLS, val);
  }

  //
  // public helper(s)
  //
  public void copyFrom(final Settings25 src) {
    try {
      // Copies every setting except stopBefore, which keeps its current value, so the end of this
      // rest's span is not taken from the settings source.
      measureWidth = src.getMeasureWidth();
      vertNumberAdjust = src.getVertNumberAdjust();
      shape = src.getShape();
      startNumbering = src.getStartNumbering();
      symbolMeasures = src.getSymbolMeasures();
      spaceBetween = src.getSpaceBetween();
      horizNumberAdjust = src.getHorizNumberAdjust();
      adjustStartPoint = src.getAdjustStartPoint();
      adjustEndPoint = src.getAdjustEndPoint();
      flag = src.getFlag();
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }

  public void copyFrom(final MultimeasureRest src) {
    try {
      // Copies all eleven fields, stopBefore included; the inherited comparer is not touched, so
      // this rest keeps its own start.
      measureWidth = src.getMeasureWidth();
      stopBefore = src.getStopBefore();
      vertNumberAdjust = src.getVertNumberAdjust();
      shape = src.getShape();
      startNumbering = src.getStartNumbering();
      symbolMeasures = src.getSymbolMeasures();
      spaceBetween = src.getSpaceBetween();
      horizNumberAdjust = src.getHorizNumberAdjust();
      adjustStartPoint = src.getAdjustStartPoint();
      adjustEndPoint = src.getAdjustEndPoint();
      flag = src.getFlag();
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }

  public boolean inRest(final short meas) {
    // Both bounds are exclusive: with a comparer of 5 and stopBefore 9, measures 6, 7 and 8 give
    // true while 5 and 9 give false. When stopBefore is at most one above the comparer, no measure
    // is in the rest.
    return meas > getCmper() && meas < stopBefore;
  }

  public static void deleteAll(final Pdk doc) {
    try {
      // A single instance serves as a cursor: each pass hands next the comparer of the last record
      // handled, starting at 0, reads the new comparer before delete, and the loop stops once next
      // returns false.
      final MultimeasureRest rest = new MultimeasureRest(doc);
      short cmper = 0;
      while (rest.next(cmper)) {
        cmper = rest.getCmper();
        rest.delete();
      }
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[2]);
    }
  }

  //
  // implmentation field(s)
  //
  private short measureWidth = 0;
  private short stopBefore = 0;
  private short vertNumberAdjust = 0;
  private short shape = 0;
  private short startNumbering = 0;
  private short symbolMeasures = 0;
  private short spaceBetween = 0;
  private short horizNumberAdjust = 0;
  private short adjustStartPoint = 0;
  private short adjustEndPoint = 0;
  private short flag = 0;

  //
  // non-serialized type(s)
  //
  private interface Flags {
    short USE_SYMBOLS = (short) 1;
  }

  //
  // localization type(s)
  //

  // message table
  private final static String[] strings = {
    "",
    "",
    ""
  };
}
