/*
 * Adds a credit to the document as two records: first the text as a raw text block, then the page
 * text that places it on a page. The raw text must exist first, because the page text refers to it
 * through textID.
 */
package com.talvovia.finaletools;

import java.util.Arrays;
import java.util.List;

final class PageText extends Other
// A text assigned to a page (a credit): cmper is the page, inci the instance on that page.
{
    /**
     * The stored value is the index into these lists, so their order matches the codes given in
     * the fields' comments.
     */
    private static final List<String> HORIZONTAL = Arrays.asList("left", "center", "right");
    private static final List<String> VERTICAL = Arrays.asList("top", "middle", "bottom", "baseline");

    private short textID;        // the raw text (Extag.TX_TEXT_BLOCK) holding the text
    private int xdisp;        // position on the page, in tenths
    private int ydisp;
    private short justify;        // 0 left, 1 center, 2 right
    private short halign;
    private short valign;        // 0 top, 1 middle, 2 bottom, 3 baseline
    private final Pdk fx;


    PageText(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_PAGE_TEXT, version);
        fx = pfx;
    }


    boolean addCredit(String text, String encoding, double x, double y, String pjustify, String phalign,
        String pvalign, short page)
    // Creates the credit's text and the page text that places it; false when either cannot be created.
    {
        try
        {
            RawText rawText = new RawText(fx, getVersion(), Extag.TX_TEXT_BLOCK);
            rawText.setText(text);
            if (getVersion().LT(Version.FIN_2012))
                rawText.setEncoding(encoding);
            // Returns before the page text is created, so no page text is made without its raw
            // text.
            if (!rawText.create((short) -1))
                return false;
            textID = rawText.getRawTextNumber();
            // The position is rounded to whole tenths: 12.5 becomes 13 and -12.5 becomes -12,
            // since Math.round rounds halves up.
            xdisp = (int) Math.round(x);
            ydisp = (int) Math.round(y);
            // An unknown name makes indexOf return -1, which max turns into 0 (left or top). For
            // example, "right" gives 2 and "justified" gives 0.
            justify = (short) Math.max(0, HORIZONTAL.indexOf(pjustify));
            halign = (short) Math.max(0, HORIZONTAL.indexOf(phalign));
            valign = (short) Math.max(0, VERTICAL.indexOf(pvalign));
            return create(page, (short) -1);
        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, comes out as one DoletRuntimeException labelled
            // addCredit.
            throw new DoletRuntimeException(e, "addCredit");
        }
    }
}
