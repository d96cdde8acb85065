package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeFilter;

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
    // Walks the measure's elements in order: a harmony stands where the durations before it end (the elements that
    // DurationFilter accepts: a backup goes back, a chord's note stays), plus its offset. Each harmony is one item:
    // one that cannot be read is reported and left out.
    {
        DurationFilter filter = new DurationFilter();
        int position = 0;
        for (Element element = DomTools.getFirstChild(measure); element != null;
            element = DomTools.nextElementSibling(element))
        {
            if (element.getTagName().equals("harmony"))
            {
                try
                {
                    createAssign(element, position);
                }
                catch (DoletRuntimeException e)
                {
                    FinaleFromXml.report(e);
                }
            }
            else if (filter.acceptNode(element) == NodeFilter.FILTER_ACCEPT
                && DomTools.getFirstChild(element, "chord") == null)
            {
                int edus = Duration.getEdus(DomTools.getDuration(element), part.getDivisions());
                position += element.getTagName().equals("backup") ? -edus : edus;
            }
        }
    }


    private void createAssign(Element harmony, int position)
    {
        Element root = DomTools.getFirstChild(harmony, "root");
        Element offset = DomTools.getFirstChild(harmony, "offset");
        ChordAssign assign = new ChordAssign(fx);
        assign.setStaff(fx.slotToInst(part.getStartSlot()));
        assign.setEdus(position + Duration.getEdus(DomTools.getIntText(offset, 0), part.getDivisions()));
        assign.setRootStep(DomTools.getText(DomTools.getFirstChild(root, "root-step")).trim());
        assign.setRootAlter((short) DomTools.getIntText(DomTools.getFirstChild(root, "root-alter"), 0));
        assign.setMinor(DomTools.getText(DomTools.getFirstChild(harmony, "kind")).trim().equals("minor"));
        assign.setSuffix(Harmony.createSuffix(fx, harmony, version));
        assign.create(part.getFinaleMeasure(), (short) -1);
    }
}
