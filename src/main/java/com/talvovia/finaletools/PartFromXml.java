/*
 * Reads one part's measures in document order and writes each measure's setup, barlines,
 * harmonies, texts, lines and notes into the document, numbering the document's measures from 1 as
 * it goes. The part's running state (divisions, current measure, staff lines and sizes per staff)
 * lives here. The helper converters read it back through the getters, which is why each measure's
 * attributes are read before the rest of it. forEach hands those converters each element of a
 * given tag together with its position in EDUs.
 */
package com.talvovia.finaletools;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeFilter;

final class PartFromXml
// Converts one MusicXML part into its staff of the document.
{
    private final FinaleFromXml importer;
    private final Element part;
    private final short startSlot;
    /**
     * Divisions per quarter from the latest attributes: 1 until the part gives a value, and then
     * carried over into later measures.
     */
    private int divisions = 1;
    /**
     * The measure being converted: 0 before convert starts, then 1 for the part's first measure.
     */
    private short finaleMeasure = 0;
    /**
     * Keyed by staff number within the part, 1 being the first; a later staff-details replaces an
     * earlier value.
     */
    private final Map<Integer, Integer> staffLines = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> staffSizes = new HashMap<Integer, Integer>();
    private final ShapesFromXml shapes;        // the lines started in one measure and stopped in a later one


    PartFromXml(FinaleFromXml pimporter, Element ppart, short pstartSlot)
    {
        importer = pimporter;
        part = ppart;
        startSlot = pstartSlot;
        shapes = new ShapesFromXml(pimporter, this);
    }


    int getDivisions()
    {
        return divisions;
    }


    short getFinaleMeasure()
    {
        return finaleMeasure;
    }


    short getStartSlot()
    {
        return startSlot;
    }


    int getInstStaffPercent(short inst)
    // the staff size of the part's staff that the instrument stands in, in percent (100 when none is given)
    {
        // The instrument's slot minus the part's first slot, plus 1, is its staff number in the
        // part. With startSlot 3, the instrument in slot 4 is staff 2.
        Integer size = staffSizes.get(importer.getPdk().instToSlot(inst) - startSlot + 1);
        return size == null ? 100 : size;
    }


    int getStaffLines(int staff)
    {
        Integer lines = staffLines.get(staff);
        // Five lines when the part gives no staff-lines for the staff.
        return lines == null ? 5 : lines;
    }


    void convert()
    {
        Pdk fx = importer.getPdk();
        for (Element measure : FinaleFromXml.children(part, "measure"))
        {
            // Counted before the try, so a measure that fails still takes its number and the
            // measures after it stay in step.
            finaleMeasure++;
            try
            {
                // Attributes come first, so divisions and staff details are current before the
                // other readers use them.
                readAttributes(measure);
                MeasureSpec spec = new MeasureSpec(fx, importer.getVersion());
                // An existing measure record is reused; one is created only when none loads.
                if (!spec.load(finaleMeasure))
                    spec.create(finaleMeasure);
                ScoreSetupFromXml.readMultipleRest(importer, measure, finaleMeasure);
                readBarlines(measure, spec);
                new HarmonyFromXml(importer, this).convert(measure);
                new TextFromXml(importer, this).convert(measure);        // after the barlines: it saves the measure too
                shapes.convert(measure);
                new NoteFromXml(importer, this).convert(measure);
            }
            catch (DoletRuntimeException e)
            {
                FinaleFromXml.report(e);
            }
        }
    }


    interface MeasureItem
    {
        void read(Element element, int position);
    }


    void forEach(Element measure, String tagName, MeasureItem item)
    // Walks the measure's elements in order and hands each one of the tag to the item, with its position in EDUs:
    // where the durations before it end (the elements DurationFilter accepts: a backup goes back, a chord's note
    // stays). Each is one item: one that cannot be read is reported and left out.
    {
        DurationFilter durations = new DurationFilter();
        // Position in EDUs from the start of the measure.
        int position = 0;
        for (Element element = DomTools.getFirstChild(measure); element != null;
            element = DomTools.nextElementSibling(element))
        {
            if (element.getTagName().equals(tagName))
            {
                try
                {
                    item.read(element, position);
                }
                catch (DoletRuntimeException e)
                {
                    FinaleFromXml.report(e);
                }
            }
            else if (durations.acceptNode(element) == NodeFilter.FILTER_ACCEPT
                && DomTools.getFirstChild(element, "chord") == null)
            {
                int edus = Duration.getEdus(DomTools.getDuration(element), divisions);
                // Backup subtracts, while a note or forward adds. For example, after a note and
                // then a backup of the same duration, a following direction is read at position 0.
                position += element.getTagName().equals("backup") ? -edus : edus;
            }
        }
    }


    private void readBarlines(Element measure, MeasureSpec spec)
    // The measure's barlines, repeats and endings: into its measure record, and the run's repeat and ending records.
    {
        try
        {
            // Uses the importer's barlines object and its input repeats for this measure.
            importer.getBarlines().createForFinale(measure, spec, importer.getInputRepeats());
            spec.save();
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
    }


    private void readAttributes(Element measure)
    {
        try
        {
            for (Element attributes : FinaleFromXml.children(measure, "attributes"))
            {
                Element divisionsElement = DomTools.getFirstChild(attributes, "divisions");
                if (divisionsElement != null)
                    divisions = Integer.parseInt(divisionsElement.getTextContent().trim());
                for (Element details : FinaleFromXml.children(attributes, "staff-details"))
                {
                    // A staff-details with no number attribute applies to staff 1.
                    int staff = details.hasAttribute("number") ? Integer.parseInt(details.getAttribute("number")) : 1;
                    Element lines = DomTools.getFirstChild(details, "staff-lines");
                    if (lines != null)
                        staffLines.put(staff, Integer.parseInt(lines.getTextContent().trim()));
                    Element size = DomTools.getFirstChild(details, "staff-size");
                    if (size != null)
                        staffSizes.put(staff, (int) Math.round(Double.parseDouble(size.getTextContent().trim())));
                }
            }
        }
        catch (Exception e)
        {
            // A value that does not parse ends up here, and through convert's catch the whole
            // measure is reported and skipped.
            throw new DoletRuntimeException(e, "readAttributes");
        }
    }
}
