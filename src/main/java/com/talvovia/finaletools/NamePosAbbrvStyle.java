package com.talvovia.finaletools;

//
// Staff / Group abbreviated name style position
//
final class NamePosAbbrvStyle extends NamePos {

  //
  // constructor(s)
  //
  NamePosAbbrvStyle(final Pdk doc) {
    super(doc, Extag.OT_NAME_POS_ABBRV_STYLE);
  }
}
