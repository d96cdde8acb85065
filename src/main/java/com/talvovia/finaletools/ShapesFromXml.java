/*
 * Reads one part's MusicXML directions back into smart shapes, measure by measure. startRun sets
 * Position's scaling once per run and must come before any convert. convert passes each direction,
 * with its position in the measure, to readDirection, which gathers placement, offset, staff and
 * words and hands every child of each direction-type to readLine. readLine keeps a start in the
 * started map until the stop with the same name and number, and only then completes and creates
 * the shape. The map lives as long as the object, so one instance must serve all of a part's
 * measures; a start never stopped is never created.
 */
package com.talvovia.finaletools;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

final class ShapesFromXml
// The lines of one part's directions as smart shapes. A dashes, bracket, wedge, octave-shift or pedal line
// that a direction starts is held until the direction that stops it (in this measure or a later one); then its line
// definition is created through CustomLineDefinition.createFromXml, and its SmartShape record with both end points,
// placed through Position's import functions.
{
    private final FinaleFromXml importer;
    private final PartFromXml part;
    // the lines started and not yet stopped: element name and number -> the shape, its start element and the words
    // of the start's direction
    private final Map<String, Start> started = new HashMap<String, Start>();


    private static final class Start
    {
        final SmartShape shape;
        final Element element;
        final String words;


        Start(SmartShape pshape, Element pelement, String pwords)
        {
            shape = pshape;
            element = pelement;
            words = pwords;
        }
    }


    ShapesFromXml(FinaleFromXml pimporter, PartFromXml ppart)
    {
        importer = pimporter;
        part = ppart;
    }


    static void startRun(FinaleFromXml importer)
    // once per run: the document's scaling for Position
    {
        try
        {
            Position.computeOriginalEvpuFactor(importer.getPdk(), importer.getVersion());
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
    }


    void convert(Element measure)
    // Each direction of the measure, where the durations before it end (PartFromXml.forEach).
    {
        part.forEach(measure, "direction", this::readDirection);
    }


    private void readDirection(Element direction, int position)
    // each line of the direction is one item: one that cannot be read is reported and the next goes on
    {
        String placement = direction.getAttribute("placement");
        int offset = DomTools.getIntText(DomTools.getFirstChild(direction, "offset"));
        Element staffElement = DomTools.getFirstChild(direction, "staff");
        // Without a staff element the direction belongs to the part's first staff.
        int staff = staffElement == null ? 1 : DomTools.getIntText(staffElement);
        StringBuilder words = new StringBuilder();
        // The words of all direction-types are joined with no separator before any line is read,
        // so a line also carries words that follow it: poco and a poco give pocoa poco.
        for (Element directionType : FinaleFromXml.children(direction, "direction-type"))
            for (Element text : FinaleFromXml.children(directionType, "words"))
                words.append(DomTools.getText(text));
        for (Element directionType : FinaleFromXml.children(direction, "direction-type"))
        {
            // Every child element is handed on; readLine skips all but the line elements.
            for (Element line = DomTools.getFirstChild(directionType); line != null;
                line = DomTools.nextElementSibling(line))
            {
                try
                {
                    readLine(line, placement, position, offset, staff, words.toString());
                }
                catch (DoletRuntimeException e)
                {
                    FinaleFromXml.report(e);
                }
            }
        }
    }


    private void readLine(Element line, String placement, int position, int offset, int staff, String words)
    {
        String name = line.getTagName();
        String type = line.getAttribute("type");
        // Only these names are lines; a pedal counts only when it draws a line or is a stop, so a
        // stop without line yes still ends a started pedal line.
        if (!name.equals("bracket") && !name.equals("dashes") && !name.equals("wedge") && !name.equals("octave-shift")
            && !(name.equals("pedal") && (line.getAttribute("line").equals("yes") || type.equals("stop"))))
            return;
        // The key pairs a stop with its start, e.g. wedge 1; a second start with the same key
        // replaces the first, which is then dropped without being created.
        String key = name + " " + line.getAttribute("number");
        if (type.equals("stop"))
        {
            Start start = started.remove(key);
            // A stop with no open start is ignored.
            if (start == null)
                return;
            SmartShape shape = start.shape;
            shape.setEndInst(getInst(staff));
            shape.setEndMeas(part.getFinaleMeasure());
            // Both ends take their place from the direction's position plus offset, in the part's
            // divisions.
            shape.setEndEduEntry(Position.getFinaleHorzEduOff(position, offset, part.getDivisions()));
            shape.setEndEndPtAdjOn(true);
            setOffsets(shape.getEndTermSeg().getEndPtAdj(), line, placement, staff);
            // When no definition comes back, or making it fails, the shape is still created with
            // the line style ID it already has.
            try
            {
                CustomLineDefinition lineDefinition = CustomLineDefinition.createFromXml(importer.getPdk(),
                    describe(start, line), importer);
                if (lineDefinition != null)
                    shape.setSsLineStyleID(lineDefinition.getCmper());
            }
            catch (DoletRuntimeException e)
            {
                FinaleFromXml.report(e);
            }
            shape.create((short) -1);
        }
        else if (!type.equals("continue") && !type.equals("change"))
        {
            SmartShape shape = new SmartShape(importer.getPdk(), importer.getVersion());
            shape.setShapeType(getShapeType(line));
            shape.setStartInst(getInst(staff));
            shape.setStartMeas(part.getFinaleMeasure());
            shape.setStartEduEntry(Position.getFinaleHorzEduOff(position, offset, part.getDivisions()));
            shape.setStartEndPtAdjOn(true);
            setOffsets(shape.getStartTermSeg().getEndPtAdj(), line, placement, staff);
            // Any placement other than below, including none, puts the control over.
            if (placement.equals("below"))
                shape.setCtrlUnder();
            else
                shape.setCtrlOver();
            // its control points from the start's bezier-x and bezier-y, converted as an x offset in tenths is
            shape.setCtrlX(Position.getFinaleHorzEvpuOff(0.0, DomTools.getDoubleAttribute(line, "bezier-x")));
            shape.setCtrlY(Position.getFinaleHorzEvpuOff(0.0, DomTools.getDoubleAttribute(line, "bezier-y")));
            // The start element and words are kept for describe, which needs them at the stop.
            started.put(key, new Start(shape, line, words));
        }
    }


    private static short getShapeType(Element line)
    {
        String name = line.getTagName();
        String type = line.getAttribute("type");
        if (name.equals("bracket"))
            return SmartShape.getStartLineType(line.getAttribute("line-type"), line.getAttribute("line-end"));
        if (name.equals("dashes"))
            return SmartShape.Preset.DASH_LINE;
        if (name.equals("wedge"))
            return type.equals("diminuendo") ? SmartShape.Preset.DECRESC : SmartShape.Preset.CRESC;
        if (name.equals("pedal"))
            return SmartShape.Preset.SMART_LINE;
        // an octave shift: the notes are written an octave (or two) below where they sound for type down
        boolean two = line.getAttribute("size").equals("15");
        // Only size 15 means two octaves; any other size, or none, means one, and any type but
        // down gives the DOWN presets.
        if (type.equals("down"))
            return two ? SmartShape.Preset.TWO_OCTAVE_UP : SmartShape.Preset.OCTAVE_UP;
        return two ? SmartShape.Preset.TWO_OCTAVE_DOWN : SmartShape.Preset.OCTAVE_DOWN;
    }


    private short getInst(int staff)
    // the part's staff of that number (from 1)
    {
        // With the part starting at slot 3, staff 2 is slot 4, converted to its inst.
        return importer.getPdk().slotToInst((short) (part.getStartSlot() + staff - 1));
    }


    private void setOffsets(SsEndPtAdj adjustment, Element line, String placement, int staff)
    // The end's x from relative-x, its y from default-y (or the default for the placement) and relative-y, both in
    // tenths; y is scaled to the staff's size.
    {
        adjustment.setXoffset(Position.getFinaleHorzEvpuOff(0.0, DomTools.getDoubleAttribute(line, "relative-x")));
        // Whether default-y is present is passed on, so without it the y comes from the
        // placement's default.
        adjustment.setYoffset(Position.getFinaleY(line.hasAttribute("default-y"),
            DomTools.getDoubleAttribute(line, "default-y"), DomTools.getDoubleAttribute(line, "relative-y"),
            placement, part.getInstStaffPercent(getInst(staff)), part.getStaffLines(staff)));
    }


    private static String describe(Start start, Element stop)
    // The line as CustomLineDefinition.createFromXml reads it: the line's element name, then the start's line type,
    // line end, size, dash and space lengths, the stop's line end and the direction's words, each that is given,
    // joined by '-'.
    {
        StringBuilder description = new StringBuilder(start.element.getTagName());
        String[] parts = { start.element.getAttribute("line-type"), start.element.getAttribute("line-end"),
            start.element.getAttribute("size"), start.element.getAttribute("dash-length"),
            start.element.getAttribute("space-length"), stop.getAttribute("line-end"), start.words };
        // Empty values are skipped: a bracket started with line-type dashed and line-end down,
        // stopped with line-end up, under the words rit., gives bracket-dashed-down-up-rit.
        for (String part : parts)
            if (part.length() > 0)
                description.append('-').append(part);
        return description.toString();
    }
}
