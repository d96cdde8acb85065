/*
 * Turns each MusicXML harmony of a measure into a chord placement on the part's first staff.
 * initialize must run once before any convert, so that Harmony has the fonts its suffixes are
 * written in. convert then hands every harmony, with its position in EDUs, to createAssign.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;

final class HarmonyFromXml
// Reads the harmonies of one MusicXML measure into the part's staff: the suffix through Harmony.createSuffix, then
// the placement (ChordAssign) with its root, its position and the suffix.
{
    private final PartFromXml part;
    private final Pdk fx;
    private final Version version;


    HarmonyFromXml(FinaleFromXml importer, PartFromXml ppart)
    {
        part = ppart;
        fx = importer.getPdk();
        version = importer.getVersion();
    }


    static void initialize(FinaleFromXml importer)
    // Once per run: the word font and the chord font that Harmony.createSuffix writes the suffixes in.
    {
        Harmony.setLayout(importer.getLayout());
        Harmony.setChordFont(HarmonyToXml.getChordFont(importer.getPdk(), importer.getVersion(), importer.getLayout()));
    }


    void convert(Element measure)
    // Each harmony of the measure, where the durations before it end plus its offset (PartFromXml.forEach).
    {
        part.forEach(measure, "harmony", this::createAssign);
    }


    private void createAssign(Element harmony, int position)
    {
        Element root = DomTools.getFirstChild(harmony, "root");
        Element offset = DomTools.getFirstChild(harmony, "offset");
        ChordAssign assign = new ChordAssign(fx);
        assign.setStaff(fx.slotToInst(part.getStartSlot()));
        // The offset is in the part's divisions and is turned into EDUs before it is added; a
        // harmony with no offset gets 0 and sits at the position forEach gave.
        assign.setEdus(position + Duration.getEdus(DomTools.getIntText(offset, 0), part.getDivisions()));
        assign.setRootStep(DomTools.getText(DomTools.getFirstChild(root, "root-step")).trim());
        assign.setRootAlter((short) DomTools.getIntText(DomTools.getFirstChild(root, "root-alter"), 0));
        // Only the kind "minor" sets the minor flag; every other kind leaves it unset.
        assign.setMinor(DomTools.getText(DomTools.getFirstChild(harmony, "kind")).trim().equals("minor"));
        assign.setSuffix(Harmony.createSuffix(fx, harmony, version));
        assign.create(part.getFinaleMeasure(), (short) -1);
    }
}
