package com.talvovia.finaletools;

//
// Staff / Group abbreviated name position
//
final class NamePosAbbrv extends NamePos {

  //
  // constructor(s)
  //
  NamePosAbbrv(final Pdk doc) {
    super(doc, Extag.OT_NAME_POS_ABBRV);
  }
}
