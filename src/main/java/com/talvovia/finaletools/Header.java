/*
 * Holds the text fields of the document's single header record, read at cmper 0; each field starts
 * as an empty string.
 */
package com.talvovia.finaletools;

final class Header extends OtherNoInci
// The document header of FIN_2K1 to before FIN_2K8: title, composer, copyright and description.
{
    private String encoding = "";        // encoding in which the host reads the texts
    private String title = "";
    private String composer = "";
    private String userCopyright = "";
    private String description = "";


    Header(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_HEADER, version);
    }


    void setEncoding(String pencoding)
    {
        encoding = pencoding;
    }


    boolean load()
    // The document has one header, at cmper 0.
    {
        // The cast to short selects the inherited load(short) with cmper 0, not this overload with
        // no argument.
        return load((short) 0);
    }


    String getTitle()
    {
        return title;
    }


    String getComposer()
    {
        return composer;
    }


    String getUserCopyright()
    {
        return userCopyright;
    }


    String getDescription()
    {
        return description;
    }
}
