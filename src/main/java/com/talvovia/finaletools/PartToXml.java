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
    // the part's barlines, repeats and endings: one instance sees the part's measures in order
    private final Barlines barlines;
    private boolean anyOffset = false;


    PartToXml(FinaleToXml pexporter, Document pdocument, short pinst, String pid)
    {
        exporter = pexporter;
        document = pdocument;
        inst = pinst;
        id = pid;
        barlines = new Barlines(pexporter.getPdk(), pexporter.getVersion());
    }


    void setAnyOffset(boolean any)
    {
        anyOffset = any;
    }


    Element createScorePart()
    {
        Element scorePart = document.createElement("score-part");
        scorePart.setAttribute("id", id);
        new TextToXml(exporter, document).addPartNames(scorePart, inst);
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
        new ScoreSetupToXml(exporter, document).addMultipleRest(measure, spec.getCmper());
        new HarmonyToXml(exporter, document, this, inst).addHarmonies(measure, spec.getCmper());
        new ShapesToXml(exporter, this, document, inst).addDirections(measure, spec.getCmper());
        new TextToXml(exporter, document).addDirections(measure, spec.getCmper(), inst, this);
        new NoteToXml(exporter, document, inst).addNotes(measure, spec.getCmper());        // after the directions
        addBarlines(measure, spec);        // keep last: the right barline closes the measure
        return measure;
    }


    private void addBarlines(Element measure, MeasureSpec spec)
    // The measure's barlines, repeats and endings: the left barline first in the measure, the right one last.
    // The export is of the score, not of a part: the score's staff lists of repeats and endings are read, over the
    // whole score, from its first to its last staff.
    {
        Pdk fx = exporter.getPdk();
        try
        {
            barlines.createXml(document, spec, exporter.getLayout(), false, fx.slotToInst((short) 1),
                fx.slotToInst(exporter.getStaffCount()));
            Element left = barlines.getClonedLeft(inst);
            Element right = barlines.getClonedRight(inst);
            if (left != null)
                measure.insertBefore(left, measure.getFirstChild());
            if (right != null)
                measure.appendChild(right);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
    }
}
