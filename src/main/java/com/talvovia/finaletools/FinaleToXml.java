/*
 * Builds a MusicXML score-partwise DOM from the host's open document and writes it to a file. If
 * the file name ends in .mxl it is written as a package, otherwise as plain XML. export runs its
 * steps in a fixed order: the header, the one-time scaling, barline and harmony settings, and a
 * count of staves. Then it writes one score-part and one part per slot, the part-list additions,
 * and finally the file. The converters it creates read the run's shared state back through the
 * getters: the layout, the staff count and the octave shifts set during export.
 */
package com.talvovia.finaletools;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class FinaleToXml
// The export: writes the host's open document as a MusicXML score-partwise file.
{
    /**
     * Written as major.minor: 30 becomes "3.0" in the version attribute (30 / 10 = 3, 30 % 10 =
     * 0), the same version as the DTD named in write.
     */
    private static final int SAVE_VERSION = 30;

    private final Pdk fx;
    private final Version version;
    private final Layout layout;
    /**
     * Set at the start of each export from the file's extension; write reads it to choose between
     * a package and a plain file.
     */
    private boolean saveAsOsf = false;
    private OctaveAdd octaveAdd;        // the octave shifts of this run's staves (see ShapesToXml)
    private short staffCount = 0;        // the document's staves, counted once a run


    FinaleToXml(Pdk pfx)
    {
        fx = pfx;
        version = pfx.getVersion();
        layout = new Layout(fx, version);
    }


    Layout getLayout()
    {
        return layout;
    }


    int getSaveVersion()
    {
        return SAVE_VERSION;
    }


    boolean isSaveAsOsf()
    {
        return saveAsOsf;
    }


    Pdk getPdk()
    {
        return fx;
    }


    Version getVersion()
    {
        return version;
    }


    short getStaffCount()
    {
        return staffCount;
    }


    OctaveAdd getOctaveAdd()
    {
        return octaveAdd;
    }


    void export(File file) throws Exception
    {
        saveAsOsf = file.getName().toLowerCase().endsWith(".mxl");
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element score = document.createElement("score-partwise");
        score.setAttribute("version", SAVE_VERSION / 10 + "." + SAVE_VERSION % 10);
        document.appendChild(score);
        new TextToXml(this, document).addHeader(score);        // before the part-list: work, identification
        Element partList = document.createElement("part-list");
        score.appendChild(partList);
        initializeBarlines();
        // Slots are tried from 1 upward and the count stops at the first slot that gives 0, so no
        // slot past that one is exported.
        while (fx.slotToInst((short) (staffCount + 1)) != 0)
            staffCount++;
        octaveAdd = new OctaveAdd(staffCount);        // a list for each staff: its index is the staff's slot - 1
        HarmonyToXml.initialize(fx, version, layout);
        for (short slot = 1; slot <= staffCount; slot++)
        {
            // Part ids run P1, P2, … in slot order; the score-part and the part of one staff get
            // the same id.
            PartToXml part = new PartToXml(this, document, fx.slotToInst(slot), "P" + slot);
            partList.appendChild(part.createScorePart());
            score.appendChild(part.createPart());
        }
        new ScoreSetupToXml(this, document).addPartList(score, partList);        // images, instruments, groups
        write(document, file);
    }


    private void initializeBarlines()
    // once per run: the scaling and the document settings that Barlines reads
    {
        try
        {
            // Each setting is tried on its own, so a failure in the scaling is reported and
            // Barlines' settings are still read.
            Position.computeOriginalEvpuFactor(fx, version);
        }
        catch (DoletRuntimeException e)
        {
            report(e);
        }
        try
        {
            Barlines.initializeSettings(fx, version);
        }
        catch (DoletRuntimeException e)
        {
            report(e);
        }
    }


    private void write(Document document, File file) throws Exception
    {
        // These output properties hold for both branches, since the package writer is handed this
        // same transformer.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Recordare//DTD MusicXML 3.0 Partwise//EN");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.musicxml.org/dtds/partwise.dtd");
        if (saveAsOsf)
            new ScoreSetupToXml(this, document).writePackage(transformer, file);
        else
            transformer.transform(new DOMSource(document), new StreamResult(file));
    }


    static void report(DoletRuntimeException e)
    // One item could not be converted: say so and go on with the next.
    {
        System.err.println(e.getMessage());
    }
}
