/*
 * Shared base for name position records: a horizontal and a vertical offset plus one flag word
 * that packs a boolean in its top bit and a four-bit field in its low nibble. Subclasses supply
 * their own record tag to the constructor.
 */
package com.talvovia.finaletools;

//
// Base class for staff / group or abbreviated staff / group name positions
//
abstract class NamePos extends OtherNoInci {

  //
  // constructor(s)
  //
  protected NamePos(final Pdk fx, final Extag tag) {
    super(fx, tag);
  }

  //
  // non-serialized field helper(s)
  //
  private void setFlagBit(final short bits, final boolean value) {
    if (value) {
      flag |= bits;
    } else {
      flag &= ~bits;
    }
  }

  //
  // public accessor(s)
  //
  public short getHorizAdjust() {
    return horizAdjust;
  }

  public void setHorizAdjust(final short val) {
    horizAdjust = val;
  }

  public short getVertAdjust() {
    return vertAdjust;
  }

  public void setVertAdjust(final short val) {
    vertAdjust = val;
  }

  public short getFlag() {
    return flag;
  }

  public void setFlag(final short val) {
    flag = val;
  }

  public boolean isExpandSingleWord() {
    // 0x8000 is the sign bit of a short; both operands widen with sign extension, so the test
    // still finds the bit when flag is negative.
    return (flag & Flags.EXPAND_SINGLE_WORD) != 0;
  }

  public void setExpandSingleWord(final boolean val) {
    setFlagBit(Flags.EXPAND_SINGLE_WORD, val);
  }

  public short getJustiBits() {
    return (short) (flag & Flags.JUSTI_BITS);
  }

  public void setJustiBits(final short val) {
    // Replaces only the low four bits: with flag 0x8003, setJustiBits(0x25) first clears to
    // 0x8000, then ORs in 0x25 & 0x000F = 5, giving 0x8005. Bits of val above the nibble are
    // dropped and the top flag bit is kept.
    flag &= ~Flags.JUSTI_BITS;
    flag |= (val & Flags.JUSTI_BITS);
  }

  //
  // implmentation field(s)
  //
  private short horizAdjust = 0;
  private short vertAdjust = 0;
  private short flag = 0;

  //
  // non-serialized type(s)
  //
  interface Flags {
    short EXPAND_SINGLE_WORD = (short) 0x8000;
    short JUSTI_BITS = (short) 0x000F;
    short HALIGN_BITS = (short) 0x00F0;
  }
}
