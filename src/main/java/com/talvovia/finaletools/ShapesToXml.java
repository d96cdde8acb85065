/*
 * Writes one staff's smart shapes into a measure as MusicXML direction elements. addDirections
 * loads the measure's metrics once for the staff and checks both ends of every shape given.
 * createDirection picks an octave-shift, a wedge or a bracket from the shape's custom line
 * definition, places it and wraps it, with optional words and offset, in a direction. The run's
 * OctaveAdd tracker is shared across measures: a start activates and bounds its range, the stop
 * later reads its size from it, and clearEndOfMeasure runs once every shape of the measure is
 * done.
 */
package com.talvovia.finaletools;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ShapesToXml
// The smart shapes of one staff's measure as MusicXML directions: for each smart shape that starts or ends
// in the measure on this staff, the direction of that end, positioned through Position with the measure's
// MeasureMetrics (the run's scaling for Position is computed once at the start of the export). Octave shifts are
// tracked through the run's OctaveAdd.
{
    private final FinaleToXml exporter;
    private final PartToXml part;
    private final Document document;
    /**
     * The staff whose directions are written; ends on other staves are skipped.
     */
    private final short inst;


    ShapesToXml(FinaleToXml pexporter, PartToXml ppart, Document pdocument, short pinst)
    {
        exporter = pexporter;
        part = ppart;
        document = pdocument;
        inst = pinst;
    }


    void addDirections(Element measure, short measureNumber, Set<SmartShape> shapes)
    // Appends the directions of the shapes that start or end in this measure on this staff, each end on its own: a
    // failure is reported and the next one goes on. Then the octave shifts that ended here are dropped.
    {
        Pdk fx = exporter.getPdk();
        Version version = exporter.getVersion();
        MeasureMetrics metrics = new MeasureMetrics(fx, version);
        try
        {
            // When the metrics don't load, or loading fails, they are dropped and every end is
            // placed relative to its line's default instead.
            if (metrics.load(measureNumber, inst))
                metrics.computeReductions();
            else
                metrics = null;
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
            metrics = null;
        }
        for (SmartShape shape : shapes)
        {
            // Both ends are checked, so a shape that starts and stops in this measure on this
            // staff gives two directions, start first.
            if (shape.getStartMeas() == measureNumber && shape.getStartInst() == inst)
                addEnd(measure, shape, false, metrics);
            if (shape.getEndMeas() == measureNumber && shape.getEndInst() == inst)
                addEnd(measure, shape, true, metrics);
        }
        // Cleared only after all shapes, so a stop in this measure still found its range.
        exporter.getOctaveAdd().clearEndOfMeasure(measureNumber);
    }


    private void addEnd(Element measure, SmartShape shape, boolean stop, MeasureMetrics metrics)
    {
        try
        {
            Element direction = createDirection(shape, stop, metrics);
            // A null direction means the shape has none, and nothing is appended.
            if (direction != null)
                measure.appendChild(direction);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
    }


    private Element createDirection(SmartShape shape, boolean stop, MeasureMetrics metrics)
    // The direction of the shape's start (or stop), or null when the shape is none that a direction describes.
    {
        // a glissando, slide or bend is a notation of the shape's notes, which the notes carry: no direction
        if (shape.getNoteNotationTag(document, false, exporter) != null)
            return null;
        // the measure's metrics place this end when the layout attached it to the measure
        MeasureMetrics attached = metrics != null && metrics.getAttachment(shape, stop) != null ? metrics : null;
        // Both ends take the placement from the start's y offset: negative gives below, zero or
        // more gives above, so start and stop agree.
        String placement = shape.getStartTermSeg().getEndPtAdj().getYoffset() < 0 ? "below" : "above";
        Element words = null;
        Element line;
        if (shape.isOctaveShape())
            line = createOctaveShift(shape, stop);
        else if (shape.getShapeType() == SmartShape.Preset.CRESC || shape.getShapeType() == SmartShape.Preset.DECRESC)
        {
            line = document.createElement("wedge");
            line.setAttribute("type", stop ? "stop"
                : shape.getShapeType() == SmartShape.Preset.CRESC ? "crescendo" : "diminuendo");
        }
        else
        {
            CustomLineDefinition lineDefinition = new CustomLineDefinition(exporter.getPdk(), exporter.getVersion());
            // Any other shape needs its custom line definition; when it does not load, the end
            // gets no direction.
            if (!lineDefinition.load(shape.getSsLineStyleID()))
                return null;
            String text = lineDefinition.getCenterFullText();
            line = document.createElement("bracket");
            line.setAttribute("type", stop ? "stop" : "start");
            line.setAttribute("line-end", lineDefinition.getXmlLineEnd(stop, text));
            String lineType = lineDefinition.getXmlLineType();
            if (lineType.length() > 0)
                line.setAttribute("line-type", lineType);
            lineDefinition.addDashFormatting(line);
            // Only the start carries the line's center text, in a words element that goes before
            // the line.
            if (!stop && text.length() > 0)
            {
                words = document.createElement("words");
                words.setTextContent(text);
                words.setAttribute("default-y", tenths(Position.centerDefaultY(shape, lineDefinition, attached)));
            }
        }
        setPosition(line, shape, stop, placement, attached);

        Element direction = document.createElement("direction");
        direction.setAttribute("placement", placement);
        if (words != null)
            direction.appendChild(createDirectionType(document, words));
        direction.appendChild(createDirectionType(document, line));
        // An end at EDU 0, which includes every entry-based end, gets no offset.
        int edu = getEdu(shape, stop);
        if (edu != 0)
        {
            // in divisions: the part's divisions are the EDUs of a quarter
            Element offset = document.createElement("offset");
            offset.setTextContent(Integer.toString(edu));
            direction.appendChild(offset);
            // Marks the part as having written an offset.
            part.setAnyOffset(true);
        }
        return direction;
    }


    private Element createOctaveShift(SmartShape shape, boolean stop)
    // The start opens the shift's range in the run's tracker, bounded by the shape's end; the stop takes its size
    // from the range that holds its point.
    {
        OctaveAdd octaves = exporter.getOctaveAdd();
        // The staff's slot, counted from 0 for the tracker.
        int staff = exporter.getPdk().instToSlot(inst) - 1;
        Element shift = document.createElement("octave-shift");
        int add;
        if (stop)
        {
            // The stop's size comes from whatever range is active at its own point, not from the
            // shape type.
            add = octaves.getAdd(staff, shape.getEndMeas(), getEdu(shape, true));
            shift.setAttribute("type", "stop");
        }
        else
        {
            // in octaves, up for the shapes above the notes (an octave or two higher than written)
            switch (shape.getShapeType())
            {
                case SmartShape.Preset.OCTAVE_UP:
                    add = 1;
                    break;
                case SmartShape.Preset.TWO_OCTAVE_UP:
                    add = 2;
                    break;
                case SmartShape.Preset.OCTAVE_DOWN:
                    add = -1;
                    break;
                default:
                    // TWO_OCTAVE_DOWN and any other type give -2.
                    add = -2;
                    break;
            }
            // The range is activated at the start point before it is bounded by the shape's end
            // point.
            octaves.activate(add, staff, shape.getStartMeas(), getEdu(shape, false));
            octaves.bound(staff, shape.getStartMeas(), getEdu(shape, false), shape.getEndMeas(), getEdu(shape, true));
            // the notes are written an octave (or two) away from where they sound
            shift.setAttribute("type", add > 0 ? "down" : "up");
        }
        if (add != 0)
            shift.setAttribute("size", Integer.toString(Math.abs(add) * 7 + 1));
        return shift;
    }


    private void setPosition(Element line, SmartShape shape, boolean stop, String placement,
        MeasureMetrics attached)
    // The end's x offset, and its y from the measure's metrics when the layout placed it, else relative to the
    // line's default y.
    {
        double x = stop ? Position.endRelativeX(shape, attached) : Position.startRelativeX(shape, attached);
        if (x != 0)
            line.setAttribute("relative-x", tenths(x));
        // With metrics the y is absolute (default-y, converted to tenths); without, it is a
        // relative-y that Position already gives as an int, written as is and left out at 0.
        if (attached != null)
            line.setAttribute("default-y",
                tenths(stop ? Position.endDefaultY(shape, attached) : Position.startDefaultY(shape, attached)));
        else
        {
            int y = stop ? Position.endRelativeY(line, shape, placement)
                : Position.startRelativeY(line, shape, placement);
            if (y != 0)
                line.setAttribute("relative-y", Integer.toString(y));
        }
    }


    static Element createDirectionType(Document document, Element content)
    {
        Element directionType = document.createElement("direction-type");
        // Each content gets its own direction-type, so words and line become two siblings.
        directionType.appendChild(content);
        return directionType;
    }


    private static int getEdu(SmartShape shape, boolean stop)
    // where the end stands in its measure, in EDUs (an entry-attached end: at the measure's start)
    {
        if (shape.isEntryBased())
            return 0;
        return stop ? shape.getEndEduEntry() : shape.getStartEduEntry();
    }


    private static String tenths(double evpu)
    {
        // EVPU divided by Position's factor and rounded half up: with a factor of 2, 15 EVPU gives
        // 7.5, written as 8, and -15 gives -7.
        return Long.toString(Math.round(evpu / Position.getEvpuFactor()));
    }
}
