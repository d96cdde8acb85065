/*
 * Turns the entries that one staff holds in one measure into MusicXML note elements appended to a
 * measure element. PartToXml makes one instance per measure and calls addNotes once. addNotes
 * keeps a running position in EDUs and bridges gaps and overlaps with forward and backup.
 * createNote builds each note from its entry, the entry's Duration parse, and the dot and notehead
 * mods loaded for the entry's number.
 */
package com.talvovia.finaletools;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class NoteToXml
// Writes the entries of one staff's measure as MusicXML notes: durations, voice and staff through DomTools, type and
// dots through Duration, noteheads through Notehead and NoteheadMods, dot offsets from DotMods. The host's pitch
// model is not rebuilt: an entry that is not a rest is an unpitched note.
{
    // the divisions of a quarter note: as many as its EDUs, so that a duration in divisions is one in EDUs
    static final int DIVISIONS = Duration.Type.QUARTER;
    /**
     * Every note written goes to this one voice, whatever its entry.
     */
    private static final int VOICE = 1;
    // a part holds one staff of the document
    private static final int STAFF = 1;

    private final Pdk fx;
    private final Version version;
    private final Document document;
    private final short inst;


    NoteToXml(FinaleToXml exporter, Document pdocument, short pinst)
    {
        fx = exporter.getPdk();
        version = exporter.getVersion();
        document = pdocument;
        inst = pinst;
    }


    void addNotes(Element measure, short measureNumber, List<Entry> entries)
    // The divisions in the first measure's attributes, then a note for each entry of the staff in this measure, with
    // a forward or backup where the entry does not start where the one before it ended. Each entry is one item: one
    // that cannot be written is reported and left out.
    {
        // Divisions are written only in measure 1: DIVISIONS never changes, so one declaration
        // covers the whole part.
        if (measureNumber == 1)
            addDivisions(measure);
        // Where the previous entry ended, in EDUs from the start of the measure.
        int position = 0;
        for (Entry entry : entries)
        {
            try
            {
                // Example: an entry at 0 lasting 300 leaves position at 300; a next entry at 450
                // gets a forward of 150, while one at 0 gets a backup of 300.
                if (entry.getElapsed() > position)
                    DomTools.appendForward(measure, entry.getElapsed() - position);
                else if (entry.getElapsed() < position)
                    DomTools.appendBackup(measure, position - entry.getElapsed());
                // Set from this entry rather than added to, so an overlap does not carry into
                // later entries. It is set before the note is built, so an entry that fails and is
                // left out still counts for the next forward or backup.
                position = entry.getElapsed() + entry.getElldur();
                measure.appendChild(createNote(entry));
            }
            catch (DoletRuntimeException e)
            {
                // Only this entry is lost; the loop goes on with the rest of the measure.
                FinaleToXml.report(e);
            }
        }
    }


    private void addDivisions(Element measure)
    {
        Element attributes = PartToXml.getAttributes(measure);
        // Inserted as the first child, so divisions comes ahead of anything the attributes already
        // hold.
        attributes.insertBefore(DomTools.createTextElement(document, "divisions", DIVISIONS),
            attributes.getFirstChild());
    }


    private Element createNote(Entry entry)
    {
        Element note = document.createElement("note");
        // Rest or unpitched goes first in the note, ahead of duration, as MusicXML's child order
        // requires.
        note.appendChild(document.createElement(entry.isRest() ? "rest" : "unpitched"));
        DomTools.appendDuration(note, entry.getElldur());
        DomTools.appendVoice(note, VOICE);
        Duration duration = new Duration(fx);
        // Type and dots are written only when parse recognizes the duration; otherwise the note
        // keeps just its duration.
        if (duration.parse(entry.getElldur()))
        {
            note.appendChild(DomTools.createTextElement(document, "type", duration.getType()));
            DotMods dotMods = new DotMods(fx);
            // Loads the entry's dot mods at inci 0; when none load, the dots are written with no
            // offsets.
            boolean moved = dotMods.load(entry.getEntnum(), (short) 0);
            for (int i = 0; i < duration.getDots(); i++)
            {
                Element dot = document.createElement("dot");
                if (moved)
                {
                    // Each later dot moves one interspacing further right. The third dot (i = 2)
                    // sits at horizPos + 2 × interspacing, and all dots share vertPos.
                    DomTools.addRelativeX(dot, dotMods.getHorizPos() + i * dotMods.getInterspacing());
                    DomTools.addRelativeY(dot, dotMods.getVertPos());
                }
                note.appendChild(dot);
            }
        }
        NoteheadMods noteheadMods = new NoteheadMods(fx, version);
        // Only a notehead in a custom font is written. Notehead.createXml may give null, and then
        // no notehead is added.
        if (noteheadMods.load(entry.getEntnum(), (short) 0) && noteheadMods.isCustomFont())
        {
            Element notehead = Notehead.createXml(fx, document, noteheadMods.getFontChar(),
                fx.fontNumToName(noteheadMods.getFontID()), (short) entry.getElldur(), false);
            if (notehead != null)
                note.appendChild(notehead);
        }
        // Staff comes last, after type, dots and notehead.
        DomTools.appendStaff(note, STAFF);
        return note;
    }
}
