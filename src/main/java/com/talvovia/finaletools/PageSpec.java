/*
 * Keeps one static page scaling that is shared by every caller and returned by getAllPercent; the
 * class cannot be instantiated.
 */
package com.talvovia.finaletools;

final class PageSpec
// The pages of the document.
{
    private static short allPercent = 0;        // scaling that all pages share, in percent; 0 = not known


    private PageSpec()
    {
    }


    static short getAllPercent()
    {
        return allPercent;
    }
}
