/*
 * Shares the two insert values read by every expression kind; each subclass chooses the record
 * kind and version passed up to OtherNoInci.
 */
package com.talvovia.finaletools;

abstract class Expression extends OtherNoInci
// Base class for the expression definitions: cmper is the expression's id.
{
    private short value;        // the value an expression's text inserts (RawText.VALUE_INSERT)
    private short auxdata1;        // the value an expression's text inserts (RawText.CONTROL_INSERT)


    Expression(Pdk pfx, Extag pextag, Version pversion)
    {
        super(pfx, pextag, pversion);
    }


    short getValue()
    {
        return value;
    }


    short getAuxdata1()
    {
        return auxdata1;
    }
}
