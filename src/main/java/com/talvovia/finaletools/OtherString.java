/*
 * Adds no members of its own and passes its Pdk, tag and version on to OtherNoInci.
 */
package com.talvovia.finaletools;

abstract class OtherString extends OtherNoInci
// Base class for the others that carry a string.
{
    OtherString(Pdk pfx, Extag pextag, Version pversion)
    {
        super(pfx, pextag, pversion);
    }
}
