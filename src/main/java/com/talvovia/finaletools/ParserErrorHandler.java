/*
 * SAX calls warning, error and fatalError as it meets problems, and each prints one line naming
 * the file, line and column. Only fatalError rethrows, so warnings and errors let the parse go on.
 */
package com.talvovia.finaletools;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

final class ParserErrorHandler implements ErrorHandler
// Reports the parser's problems with a file on standard error; a fatal error stops the parse.
{
    private final String fileName;


    ParserErrorHandler(Pdk pdk, String pfileName)
    {
        fileName = pfileName;
    }


    public void warning(SAXParseException e)
    {
        report("warning", e);
    }


    public void error(SAXParseException e)
    {
        report("error", e);
    }


    public void fatalError(SAXParseException e) throws SAXParseException
    {
        report("fatal error", e);
        throw e;
    }


    private void report(String kind, SAXParseException e)
    {
        // The line reads, for example, "score.xml:12:5: error: " followed by the parser's message.
        System.err.println(fileName + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + kind + ": "
            + e.getMessage());
    }
}
