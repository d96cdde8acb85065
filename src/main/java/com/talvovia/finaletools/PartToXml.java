package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class PartToXml
// Converts one staff of the document into a MusicXML part.
{
    private final FinaleToXml exporter;
    private final Document document;
    private final short inst;
    private final String id;
    private boolean anyOffset = false;


    PartToXml(FinaleToXml pexporter, Document pdocument, short pinst, String pid)
    {
        exporter = pexporter;
        document = pdocument;
        inst = pinst;
        id = pid;
    }


    void setAnyOffset(boolean any)
    {
        anyOffset = any;
    }


    Element createScorePart()
    {
        Element scorePart = document.createElement("score-part");
        scorePart.setAttribute("id", id);
        scorePart.appendChild(document.createElement("part-name"));
        return scorePart;
    }


    Element createPart()
    {
        Element part = document.createElement("part");
        part.setAttribute("id", id);
        MeasureSpec spec = new MeasureSpec(exporter.getPdk(), exporter.getVersion());
        for (short cmper = 0; spec.next(cmper); cmper = spec.getCmper())
        {
            try
            {
                part.appendChild(createMeasure(spec));
            }
            catch (DoletRuntimeException e)
            {
                FinaleToXml.report(e);
            }
        }
        return part;
    }


    private Element createMeasure(MeasureSpec spec)
    {
        Element measure = document.createElement("measure");
        measure.setAttribute("number", Short.toString(spec.getCmper()));
        return measure;
    }
}
