/*
 * Numbers the three families of document data; Extag shifts these values into the high 16 bits of
 * its own.
 */
package com.talvovia.finaletools;

enum Etag
// The kinds of data that the host keeps in a document.
{
    OTHER(1),
    DETAIL(2),
    TEXT(3);

    private final int value;


    private Etag(int pvalue)
    {
        value = pvalue;
    }


    int getValue()
    {
        return value;
    }
}
