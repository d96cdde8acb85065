/*
 * Writes each chord symbol placed on one staff of a measure as a MusicXML harmony element.
 * initialize must run once a run, before any addHarmonies, because it sets Harmony's shared static
 * fonts and alignment. getChordFont is also used by the import, so both directions take the same
 * font. addHarmonies walks every placement of the measure and keeps those on this staff.
 * createHarmony builds the root, lets Harmony add the kind and degrees, then adds an offset.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class HarmonyToXml
// Writes the chord symbols of one staff's measure as MusicXML harmonies: the root from the placement (ChordAssign),
// the kind and degrees through Harmony, from the chord's suffix or its plain triad.
{
    // which default font of the document (DefaultFontPrefs cmper) is the chord font
    private static final short CHORD_FONT = 3;

    private final Pdk fx;
    private final Version version;
    private final Document document;
    private final PartToXml part;
    private final short inst;


    HarmonyToXml(FinaleToXml exporter, Document pdocument, PartToXml ppart, short pinst)
    {
        fx = exporter.getPdk();
        version = exporter.getVersion();
        document = pdocument;
        part = ppart;
        inst = pinst;
    }


    static void initialize(Pdk fx, Version version, Layout layout)
    // Once per run: Harmony's word font, chord font and alignment, from the document's settings.
    {
        Harmony.setLayout(layout);
        Harmony.setChordFont(getChordFont(fx, version, layout));
        ChordSettings settings = new ChordSettings(fx);
        settings.load();
        Harmony.setChordHAlign(settings.getChordHAlign());
    }


    static DefaultFontPrefs getChordFont(Pdk fx, Version version, Layout layout)
    // the document's chord font; its word font when it has none
    {
        DefaultFontPrefs font = new DefaultFontPrefs(fx, version);
        return font.load(CHORD_FONT) ? font : layout.getWordFont();
    }


    void addHarmonies(Element measure, short measureNumber)
    // A harmony for each chord symbol of the staff in this measure, in inci order. Each is one item: one that cannot
    // be written is reported and left out.
    {
        ChordAssign assign = new ChordAssign(fx);
        // The walk starts from inci -1, and each step asks for the placement after the current
        // inci, so it ends when nextInci finds none; a placement on another staff is skipped and
        // does not end the walk.
        for (boolean more = assign.nextInci(measureNumber, (short) -1); more;
            more = assign.nextInci(measureNumber, assign.getInci()))
        {
            if (assign.getStaff() != inst)
                continue;
            try
            {
                // Nothing is appended until createHarmony returns, so a harmony that fails
                // part-way leaves the measure unchanged.
                measure.appendChild(createHarmony(assign));
            }
            catch (DoletRuntimeException e)
            {
                FinaleToXml.report(e);
            }
        }
    }


    private Element createHarmony(ChordAssign assign)
    {
        Harmony harmony = new Harmony(fx, version);
        harmony.loadFromFinale(assign.getSuffix(), assign.isMinor());
        Element element = document.createElement("harmony");
        Element root = document.createElement("root");
        root.appendChild(DomTools.createTextElement(document, "root-step", assign.getRootStep()));
        // A root with an alter of 0 writes no root-alter element.
        if (assign.getRootAlter() != 0)
            root.appendChild(DomTools.createTextElement(document, "root-alter", assign.getRootAlter()));
        element.appendChild(root);
        harmony.toXml(element);
        // the harmony stands before the measure's notes; the part's divisions are EDUs (NoteToXml), so the offset is too
        if (assign.getEdus() != 0)
            DomTools.insertOffset(element, assign.getEdus(), false, part);
        return element;
    }
}
