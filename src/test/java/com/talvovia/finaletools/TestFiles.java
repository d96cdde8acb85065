/*
 * Helpers the tests share. write puts text in a file as UTF-8, and parse reads a file or a stream
 * to its root element through a builder that resolves entities with ParserEntityResolver.
 * reportsOf runs an export or an import while catching what it prints to standard error.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class TestFiles
// What the tests share: the files they write and read, and the lines a run reports on standard error.
{
    /**
     * Overwrites the file with the text's UTF-8 bytes and answers the same file, so a caller can
     * pass tmp.newFile() straight in.
     */
    static File write(File f, String text) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    static Element parse(File f) throws Exception
    // the root element of a written score, its DTD not fetched
    {
        return builder().parse(f).getDocumentElement();
    }

    static Element parse(InputStream in) throws Exception
    {
        return builder().parse(in).getDocumentElement();
    }

    private static DocumentBuilder builder() throws Exception
    {
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setEntityResolver(new ParserEntityResolver(null));
        return b;
    }

    static String[] reportsOf(Pdk pdk, File f, boolean export) throws Exception
    // runs the export to the file or the import from it, answers the lines it reported
    {
        pdk.getPreferences().get("", ""); // the JDK's first read of user preferences may log to standard error
        PrintStream err = System.err;
        ByteArrayOutputStream reports = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer; the finally below puts the old
        // stream back even when the run throws or its assertion fails.
        System.setErr(new PrintStream(reports, true, "UTF-8"));
        try
        {
            if (export)
                new FinaleToXml(pdk).export(f);
            else
                assertTrue(new FinaleFromXml(pdk).importFile(f));
        }
        finally
        {
            System.setErr(err);
        }
        String text = reports.toString("UTF-8").trim();
        // trim drops the closing line break, so split leaves no empty last line; with no output
        // the answer is an empty array, since "".split("\n") would give one empty string.
        return text.length() == 0 ? new String[0] : text.split("\n");
    }
}
