/*
 * Builds a part's score-part entry and its part element from one staff of the document. createPart
 * first reads the staff's entries and smart shapes into maps keyed by measure. It then walks every
 * measure record in order and fills a measure element with the multiple rest, harmonies, shape and
 * text directions, notes and barlines, in that order. The Barlines instance and the maps last for
 * the whole part, and a measure that fails is reported and left out while the others go on.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    // the staff's entries and the smart shapes that start or end on it, by measure: read once for the part
    private final Map<Short, List<Entry>> entries = new HashMap<Short, List<Entry>>();
    /**
     * A LinkedHashSet keeps each shape once per measure, in the order read, even when the shape
     * starts and ends in the same measure on this staff.
     */
    private final Map<Short, Set<SmartShape>> shapes = new HashMap<Short, Set<SmartShape>>();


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
        // The same id as the part element, which ties the two together.
        scorePart.setAttribute("id", id);
        new TextToXml(exporter, document).addPartNames(scorePart, inst);
        return scorePart;
    }


    Element createPart()
    {
        Element part = document.createElement("part");
        part.setAttribute("id", id);
        // Must run before the measures, because createMeasure reads only the maps.
        readStaff();
        MeasureSpec spec = new MeasureSpec(exporter.getPdk(), exporter.getVersion());
        // next(cmper) finds the first measure record after cmper, so starting at 0 reaches the
        // first measure and getCmper moves on from there. The loop stops when no measure is left.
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


    private void readStaff()
    // one pass over the document's entries and smart shapes, in their order, instead of one for each measure
    {
        Pdk fx = exporter.getPdk();
        Entry entry = new Entry(fx);
        // A fresh Entry each turn, because the one just read is kept in the map and reusing it
        // would overwrite stored entries. Each measure's list keeps document order, which addNotes
        // needs for its forward and backup.
        for (int entnum = 0; entry.next(entnum); entnum = entry.getEntnum(), entry = new Entry(fx))
            if (entry.getStaff() == inst)
                entries.computeIfAbsent(entry.getMeasure(), m -> new ArrayList<Entry>()).add(entry);
        Version version = exporter.getVersion();
        SmartShape shape = new SmartShape(fx, version);
        for (short cmper = 0; shape.next(cmper); cmper = shape.getCmper(), shape = new SmartShape(fx, version))
        {
            // A shape with its start and end on this staff in different measures is listed under
            // both measures.
            if (shape.getStartInst() == inst)
                shapes.computeIfAbsent(shape.getStartMeas(), m -> new LinkedHashSet<SmartShape>()).add(shape);
            if (shape.getEndInst() == inst)
                shapes.computeIfAbsent(shape.getEndMeas(), m -> new LinkedHashSet<SmartShape>()).add(shape);
        }
    }


    static Element getAttributes(Element measure)
    // the measure's attributes, put first in the measure when it has none yet
    {
        Element attributes = DomTools.getFirstChild(measure, "attributes");
        if (attributes == null)
        {
            attributes = measure.getOwnerDocument().createElement("attributes");
            // With no first child, insertBefore appends, so an empty measure works too.
            measure.insertBefore(attributes, measure.getFirstChild());
        }
        return attributes;
    }


    private Element createMeasure(MeasureSpec spec)
    {
        Element measure = document.createElement("measure");
        measure.setAttribute("number", Short.toString(spec.getCmper()));
        new ScoreSetupToXml(exporter, document).addMultipleRest(measure, spec.getCmper());
        new HarmonyToXml(exporter, document, this, inst).addHarmonies(measure, spec.getCmper());
        new ShapesToXml(exporter, this, document, inst).addDirections(measure, spec.getCmper(),
            shapes.getOrDefault(spec.getCmper(), Collections.<SmartShape>emptySet()));
        new TextToXml(exporter, document).addDirections(measure, spec.getCmper(), inst, this);
        new NoteToXml(exporter, document, inst).addNotes(measure, spec.getCmper(),        // after the directions
            entries.getOrDefault(spec.getCmper(), Collections.<Entry>emptyList()));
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
            // Builds the barlines for the whole score; getClonedLeft and getClonedRight then give
            // this staff's barlines, and either may be null.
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
