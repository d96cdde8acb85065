package com.talvovia.finaletools;

//
// Multi-staff instrument group
//
final class MultiStaffInstGroup extends OtherNoInci {

  //
  // constructor(s)
  //
  MultiStaffInstGroup(final Pdk doc) {
    super(doc, Extag.OT_MULTI_STAFF_INST_GROUP);
    fx = doc;
  }

  //
  // public accessors
  //
  public short getStaffNum1() {
    return staffNum1;
  }

  public void setStaffNum1(final short val) {
    staffNum1 = val;
  }

  public short getStaffNum2() {
    return staffNum2;
  }

  public void setStaffNum2(final short val) {
    staffNum2 = val;
  }

  public short getStaffNum3() {
    return staffNum3;
  }

  public void setStaffNum3(final short val) {
    staffNum3 = val;
  }

  public short getStaffGroupID() {
    return staffGroupID;
  }

  public void setStaffGroupID(final short val) {
    staffGroupID = val;
  }

  public int getSize() {
    int result = 0;
    if (staffNum1 > 0) {
      ++result;
    }
    if (staffNum2 > 0) {
      ++result;
    }
    if (staffNum3 > 0) {
      ++result;
    }
    return result;
  }

  //
  // public the helper(s)
  //
  public boolean includes(final short instCmper) {
    return instCmper == staffNum1 || instCmper == staffNum2
      || instCmper == staffNum3;
  }

  public boolean matches(final GroupSpec spec, final boolean exact) {

    try {

      // get the group size
      final int size = getSize();

      // check for empty spec
      if (spec == null || size == 0) {
        return false;
      }

      // get the group spec
      final short startInst = spec.getStartInst();
      final short endInst = spec.getEndInst();

      // both ends of the spec must be in this group
      if (!includes(startInst) || !includes(endInst)) {
        return false;
      }

      // check for one staff in group
      boolean result = true;
      if (size == 1) {
        result = (startInst == endInst);

        // check for two staves in group
      } else if (size == 2) {
        result = (startInst != endInst);

        // check for three staves in group
      } else {

        // get the slots of the staves and of the spec ends
        final short slotStaff1 = fx.instToSlot(staffNum1);
        final short slotStaff2 = fx.instToSlot(staffNum2);
        final short slotStaff3 = fx.instToSlot(staffNum3);
        final short slotStart = fx.instToSlot(startInst);
        short slotEnd = fx.instToSlot(endInst);

        // check if everything lines up
        result = (slotStaff1 >= slotStart && slotStaff2 >= slotStart
          && slotStaff3 >= slotStart);
        if (result) {

          // if not exact, allow one slot past the end
          if (!exact) {
            ++slotEnd;
          }
          result =
            (slotStaff1 <= slotEnd && slotStaff2 <= slotEnd && slotStaff3 <= slotEnd);
        }
      }

      return result;
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, errorMessage);
    }
  }

  //
  // private field(s)
  //
  private short staffNum1 = 0;
  private short staffNum2 = 0;
  private short staffNum3 = 0;
  private short staffGroupID = 0;

  //
  // non-serialized field(s)
  //
  private final Pdk fx;

  //
  // localization field(s)
  //

  // exception trappers
  private static final String errorMessage = "";
}
