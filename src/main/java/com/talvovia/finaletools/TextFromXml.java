/*
 * Moves a MusicXML file's texts into the document in three stages. readHeader runs once: it resets
 * FontInfo's tables, writes the work title and identification fields as file info, and turns each
 * credit into page texts. readPartNames gives each staff its full and abbreviated names. An
 * instance per part then passes each measure's directions through convert, which hands those with
 * text to InputText along with the part's measure and the direction's EDU position. Header fields,
 * credits and part names that fail are reported and skipped.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

final class TextFromXml
// Reads the texts of a MusicXML file into the document: the file info from work and identification (RawText), each
// credit as page texts and each direction of a measure as text expressions assigned to the measure (InputText, which
// finds or creates each expression through the run's text-expression map, in fonts it finds or creates through
// FontInfo).
{
    private final FinaleFromXml importer;
    private final PartFromXml part;
    private final Pdk fx;
    private final Version version;


    TextFromXml(FinaleFromXml pimporter, PartFromXml ppart)
    {
        importer = pimporter;
        part = ppart;
        fx = pimporter.getPdk();
        version = pimporter.getVersion();
    }


    static void readPartNames(FinaleFromXml importer, Element scorePart, short inst)
    // The part's names as the staff's: each a raw text (Extag.TX_TEXT_BLOCK) that the staff's StaffSpec names, the
    // text of the name's display (NameDisplay) where the part gives one, else the plain name. One item: names that
    // cannot be read are reported and left out.
    {
        try
        {
            StaffSpec staff = new StaffSpec(importer.getPdk(), importer.getVersion());
            // Loads the staff record if it exists and otherwise creates it at the staff's number,
            // so the names can be set either way.
            if (!staff.load(inst))
                staff.create(inst);
            // A part without this name gets id 0, which overwrites any id the record already had.
            staff.setFullNameID(createName(importer, scorePart, "part-name"));
            staff.setAbbrvNameID(createName(importer, scorePart, "part-abbreviation"));
            staff.save();
        }
        catch (DoletRuntimeException e)
        {
            // The failure is reported and not rethrown, so the caller goes on.
            FinaleFromXml.report(e);
        }
    }


    private static short createName(FinaleFromXml importer, Element scorePart, String tag)
    // the raw text of one of the part's names, or 0 when the part has none
    {
        // The display form wins over the plain name when both are present, for example
        // part-name-display over part-name.
        Element display = DomTools.getFirstChild(scorePart, tag + "-display");
        String text = display != null ? NameDisplay.toFinaleString(display)
            : DomTools.getText(DomTools.getFirstChild(scorePart, tag)).trim();
        // A plain name that is empty or only white space, or a display that flattens to "", yields
        // 0, the no-name value.
        if (text.length() == 0)
            return 0;
        RawText rawText = new RawText(importer.getPdk(), importer.getVersion(), Extag.TX_TEXT_BLOCK);
        rawText.setText(text);
        // A failed create also gives 0, so the staff simply has no such name.
        return rawText.create((short) -1) ? rawText.getRawTextNumber() : 0;
    }


    static void readHeader(FinaleFromXml importer, Element score)
    // Once per run, before the parts: the fonts' tables (FontInfo), the file info, then each credit. Each field and
    // each credit is one item: one that cannot be read is reported and left out.
    {
        try
        {
            // Reset first so that credits and later directions use fresh font tables. A failure is
            // reported and the header goes on.
            FontInfo.resetStatics(importer.getPdk(), importer.getVersion());
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
        // Every work-title of every work is offered, so with several titles the first in document
        // order is kept.
        for (Element work : FinaleFromXml.children(score, "work"))
            for (Element title : FinaleFromXml.children(work, "work-title"))
                createFileInfo(importer, RawText.FileInfoID.TITLE, title);
        for (Element identification : FinaleFromXml.children(score, "identification"))
        {
            for (Element creator : FinaleFromXml.children(identification, "creator"))
            {
                // getAttribute gives "" when type is missing, so an untyped creator matches no
                // kind and is dropped, as are other types such as "poet".
                String type = creator.getAttribute("type");
                if (type.equals("composer"))
                    createFileInfo(importer, RawText.FileInfoID.COMPOSER, creator);
                else if (type.equals("lyricist"))
                    createFileInfo(importer, RawText.FileInfoID.LYRICIST, creator);
                else if (type.equals("arranger"))
                    createFileInfo(importer, RawText.FileInfoID.ARRANGER, creator);
            }
            for (Element rights : FinaleFromXml.children(identification, "rights"))
                createFileInfo(importer, RawText.FileInfoID.COPYRIGHT, rights);
            for (Element miscellaneous : FinaleFromXml.children(identification, "miscellaneous"))
            {
                for (Element field : FinaleFromXml.children(miscellaneous, "miscellaneous-field"))
                {
                    // Only the subtitle and description fields are read; other miscellaneous
                    // fields are ignored.
                    if (field.getAttribute("name").equals("subtitle"))
                        createFileInfo(importer, RawText.FileInfoID.SUBTITLE, field);
                    else if (field.getAttribute("name").equals("description"))
                        createFileInfo(importer, RawText.FileInfoID.DESCRIPTION, field);
                }
            }
        }
        // Credits come after the file info, and each has its own try, so one bad credit does not
        // stop the rest.
        for (Element credit : FinaleFromXml.children(score, "credit"))
        {
            try
            {
                // This is the credit form of createAllText; directions use the form that takes a
                // measure, a position and a part.
                new InputText(credit, importer, importer.getPdk(), importer.getVersion()).createAllText();
            }
            catch (DoletRuntimeException e)
            {
                FinaleFromXml.report(e);
            }
        }
    }


    private static void createFileInfo(FinaleFromXml importer, short fileInfoID, Element element)
    // one field of the file info, in the encoding that suits its text (used before FIN_2012); the first of a kind
    // is kept
    {
        try
        {
            String text = DomTools.getText(element).trim();
            if (text.length() == 0)
                return;
            // The encoding is picked from the text itself, so each field can get a different one.
            String encoding = new CharsetChooser(importer.getPdk(), importer.getVersion()).getEncoding(text);
            RawText.createFileInfo(importer.getPdk(), importer.getVersion(), fileInfoID, text, encoding);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
    }


    void convert(Element measure)
    // Each direction of the measure, where the durations before it end (PartFromXml.forEach); its offset is
    // InputText's to read. Before FIN_2K9 a direction attached to a note is read with the note's entry (NoteFromXml).
    {
        part.forEach(measure, "direction", (direction, position) ->
        {
            // Skipping note-attached directions on the older branch keeps them from being read
            // both here and with the note.
            if (version.GE(Version.FIN_2K9) || !NoteFromXml.isNoteAttached(direction))
                readDirection(direction, position);
        });
    }


    private void readDirection(Element direction, int edus)
    // A direction with text items (DirectionFilter counts the nodes under it that stand in an element of its tag,
    // Direction sorts its direction-types) gives its text expressions and their assignments to this measure.
    {
        // The filter keeps its own count; the iterator is walked only so that the filter sees
        // every element below the direction.
        DirectionFilter items = new DirectionFilter();
        NodeIterator iterator = ((DocumentTraversal) direction.getOwnerDocument()).createNodeIterator(direction,
            NodeFilter.SHOW_ELEMENT, items, false);
        // Drains the iterator; the empty loop body is intentional, since the work happens in the
        // filter's calls.
        while (iterator.nextNode() != null)
            continue;
        Direction analysis = new Direction(direction, version);
        analysis.analyze();
        // Both counts must be positive: a direction with no text items, or whose analysis finds no
        // text, adds nothing.
        if (items.getCount() > 0 && analysis.getTextCount() > 0)
            new InputText(direction, importer, fx, version).createAllText(part.getFinaleMeasure(), edus, part);
    }
}
