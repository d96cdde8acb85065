/*
 * Creates one host entry on the part's first staff for each note of a MusicXML measure. It keeps a
 * running position in EDUs through backups, forwards and chords. convert walks the filtered
 * children in order. For each note, getEdus finds the length and createEntry makes the entry.
 * createEntry adds a notehead change when the shape differs from the normal one, and before
 * FIN_2K9 reads the note's attached directions into the entry. isNoteAttached is the shared test
 * for which directions belong to a note.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

final class NoteFromXml
// Reads the notes of one MusicXML measure into entries of the part's staff: durations through Duration, noteheads
// through Notehead and NoteheadMods, and before FIN_2K9 the directions attached to a note through InputText. The
// host's pitch model is not rebuilt: a pitch is not kept.
{
    private final FinaleFromXml importer;
    private final PartFromXml part;
    private final Pdk fx;
    private final Version version;


    NoteFromXml(FinaleFromXml pimporter, PartFromXml ppart)
    {
        importer = pimporter;
        part = ppart;
        fx = pimporter.getPdk();
        version = pimporter.getVersion();
    }


    void convert(Element measure)
    // Walks the measure's elements that DurationFilter accepts, in order: a note gives an entry where the notes
    // before it ended (a chord's note where the chord's first note starts), a backup or forward moves that position.
    // Each is one item: one that cannot be read is reported and left out.
    {
        TreeWalker walker = ((DocumentTraversal) measure.getOwnerDocument()).createTreeWalker(measure,
            NodeFilter.SHOW_ELEMENT, new DurationFilter(), false);
        // position is where the next non-chord note starts, and start is where the latest
        // non-chord note started. A first note of length d at 0 moves position to d; a chord note
        // after it starts at 0 and leaves position at d. A chord note before any other note in the
        // measure starts at 0.
        int position = 0;
        int start = 0;
        for (Node node = walker.firstChild(); node != null; node = walker.nextSibling())
        {
            Element element = (Element) node;
            try
            {
                if (element.getTagName().equals("backup"))
                    position -= Duration.getEdus(DomTools.getDuration(element), part.getDivisions());
                else if (element.getTagName().equals("forward"))
                    position += Duration.getEdus(DomTools.getDuration(element), part.getDivisions());
                else if (element.getTagName().equals("note"))
                {
                    int edus = getEdus(element);
                    // A chord note's own length is never added, so the chord advances the position
                    // only by the length of its first note.
                    if (DomTools.getFirstChild(element, "chord") == null)
                    {
                        start = position;
                        position += edus;
                    }
                    createEntry(element, start, edus);
                }
            }
            catch (DoletRuntimeException e)
            {
                FinaleFromXml.report(e);
            }
        }
    }


    static boolean isNoteAttached(Element direction)
    // Whether a direction is attached to a note: it has no offset and stands right before a note, with only
    // directions between them. Before FIN_2K9 such a direction is read with the note's entry.
    {
        // An offset places the direction on its own, so such a direction is never attached.
        if (DomTools.getFirstChild(direction, "offset") != null)
            return false;
        Element next = DomTools.nextElementSibling(direction);
        // A run of directions all count as attached to the note after them; any other element in
        // between makes the result false.
        while (next != null && next.getTagName().equals("direction"))
            next = DomTools.nextElementSibling(next);
        return next != null && next.getTagName().equals("note");
    }


    private int getEdus(Element note)
    // from the note's type and dots, or else from its duration in divisions
    {
        Element type = DomTools.getFirstChild(note, "type");
        Duration duration = new Duration(fx);
        // No type, or a type the parser rejects, falls back to the duration in the part's
        // divisions.
        if (type != null && duration.parse(DomTools.getText(type).trim(), FinaleFromXml.children(note, "dot").size()))
            return duration.getEdus();
        return Duration.getEdus(DomTools.getDuration(note), part.getDivisions());
    }


    private void createEntry(Element note, int elapsed, int edus)
    {
        Entry entry = new Entry(fx);
        entry.setStaff(fx.slotToInst(part.getStartSlot()));
        entry.setMeasure(part.getFinaleMeasure());
        entry.setElapsed(elapsed);
        entry.setElldur(edus);
        entry.setRest(DomTools.getFirstChild(note, "rest") != null);
        entry.create(-1);

        DefaultFontPrefs musicFont = importer.getMusicFont();
        int shape = Notehead.createFinale(fx, DomTools.getFirstChild(note, "notehead"), musicFont.getFontName(), edus);
        // Only a shape that was found (above 0) and differs from the normal notehead for this
        // length gets a custom notehead. NoteheadMods is keyed by the new entry's number, so the
        // entry must be created first.
        if (shape > 0 && shape != Notehead.getNormalNotehead(edus))
        {
            NoteheadMods noteheadMods = new NoteheadMods(fx, version);
            noteheadMods.setCustomFont(true);
            noteheadMods.setFontChar(shape);
            noteheadMods.setFontID(musicFont.getFont());
            noteheadMods.create(entry.getEntnum(), (short) 0);
        }

        if (version.LT(Version.FIN_2K9))
            readAttachedDirections(note, entry);
    }


    private void readAttachedDirections(Element note, Entry entry)
    // each direction attached to the note, in document order; then the entry keeps whether one gave it a detail
    {
        List<Element> directions = new ArrayList<Element>();
        // Walks back from the note over the directions just before it; inserting each at index 0
        // restores document order.
        for (Element element = DomTools.previousElementSibling(note);
            element != null && element.getTagName().equals("direction");
            element = DomTools.previousElementSibling(element))
        {
            if (isNoteAttached(element))
                directions.add(0, element);
        }
        for (Element direction : directions)
        {
            try
            {
                new InputText(direction, importer, fx, version).createAllText(entry, part);
            }
            catch (DoletRuntimeException e)
            {
                FinaleFromXml.report(e);
            }
        }
        // Saved once after all the directions, so what any of them set on the entry is kept, even
        // when some failed and were reported.
        entry.save();
    }
}
