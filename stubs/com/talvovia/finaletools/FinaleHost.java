/*
 * Host example: a stand-in for the notation program that loads this plug-in. It does the host's part and no more:
 * it opens a document file into the host stand-in (Pdk), runs the plug-in's export or import on it, and saves.
 *
 *   export DOC OUT   writes the document DOC as MusicXML to OUT
 *   import IN DOC    reads the MusicXML file IN into the document DOC (a new one if DOC does not exist) and saves it
 */
package com.talvovia.finaletools;

import java.io.File;

public final class FinaleHost
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 3 && args[0].equals("export"))
        {
            new FinaleToXml(Pdk.open(new File(args[1]))).export(new File(args[2]));
            return;
        }
        if (args.length == 3 && args[0].equals("import"))
        {
            File doc = new File(args[2]);
            Pdk pdk = doc.exists() ? Pdk.open(doc) : new Pdk(Version.FIN_2012);
            if (!new FinaleFromXml(pdk).importFile(new File(args[1])))
                System.exit(1);
            pdk.save(doc);
            return;
        }
        System.err.println("usage: export DOC OUT | import IN DOC");
        System.exit(2);
    }
}
