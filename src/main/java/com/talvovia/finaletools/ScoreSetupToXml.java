/*
 * Fills in the score-level setup of a MusicXML export and writes the compressed package. Every
 * method writes into the one DOM document given at construction and reads records through the
 * exporter's Pdk and Version. addPartList runs once the part list holds one score-part per slot,
 * adding credits before it, instruments inside its score-parts and part-groups around them;
 * addMultipleRest runs per measure. writePackage comes last, since it serializes the document as
 * it then stands and createMetadata reads the first part's first measure. A DoletRuntimeException
 * from one record goes to FinaleToXml.report and only that item is skipped.
 */
package com.talvovia.finaletools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.talvovia.mxl.OsfMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ScoreSetupToXml
// The score's setup, for the export: the part list's groups, instruments and MIDI patches, the images of the
// credits, the multimeasure rests of the measures, and the compressed package with its OSF metadata.
{
    private final Pdk fx;
    private final Version version;
    private final Document document;


    ScoreSetupToXml(FinaleToXml pexporter, Document pdocument)
    {
        fx = pexporter.getPdk();
        version = pexporter.getVersion();
        document = pdocument;
    }


    void addPartList(Element score, Element partList)
    // Once the part list holds a score-part for each slot, in slot order: a credit with the image of each file
    // record before the part list, each score-part's instrument and MIDI patch, and the part-groups around them.
    {
        FileDesc file = new FileDesc(fx);
        // Walks the FileDesc records: next gets the cmper of the record read last, starting at 0.
        // Each credit goes just before the part list, so the credits keep the records' order.
        for (short cmper = 0; file.next(cmper); cmper = file.getCmper())
            addImage(score, partList, file);
        // Score-part i (from 0) stands for slot i + 1; addGroup relies on the same indexing.
        List<Element> scoreParts = FinaleFromXml.children(partList, "score-part");
        // The maps must be ready before addInstrument looks up the sounds by UUID.
        InstUUID.initializeMaps(fx, version);
        for (int i = 0; i < scoreParts.size(); i++)
            addInstrument(scoreParts.get(i), fx.slotToInst((short) (i + 1)));
        OutputGroups groups = new OutputGroups(fx, version, document, (short) scoreParts.size());
        try
        {
            // A failure here is reported, not thrown, so the instruments already added stay in the
            // export.
            groups.initialize();
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
        // Groups are numbered from 1 in their order, and a group's start and stop share that
        // number.
        for (int i = 0; i < groups.getCount(); i++)
            addGroup(partList, scoreParts, groups.getGroup(i), i + 1);
    }


    private void addImage(Element score, Element partList, FileDesc file)
    {
        try
        {
            Element image = document.createElement("credit-image");
            image.setAttribute("source", file.getPath());
            image.setAttribute("type", FileType.getGraphicsMimeType((short) file.getFileType(), version));
            Element credit = document.createElement("credit");
            credit.appendChild(image);
            // The credit is inserted only as the last step, so a failure while reading the path or
            // MIME type leaves no partial credit in the score.
            score.insertBefore(credit, partList);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
    }


    private void addInstrument(Element scorePart, short inst)
    // The staff's instrument, with its sound as the instrument maps name its UUID, and its MIDI patch (the first of
    // its record).
    {
        try
        {
            String sound = "";
            boolean ensemble = false;
            StaffSpec staffSpec = new StaffSpec(fx, version);
            // When the staff spec does not load, the sound stays empty and only a MIDI patch can
            // produce output.
            if (staffSpec.load(inst))
            {
                String uuid = InstUUID.uuidToString(staffSpec.getUuid());
                // The solo map is asked first; an empty answer marks the sound as an ensemble and
                // asks the ensemble map, and if that is empty too the flag goes unused.
                sound = InstUUID.xmlFromUuidSolo(uuid);
                ensemble = sound.length() == 0;
                if (ensemble)
                    sound = InstUUID.xmlFromUuidEnsemble(uuid);
            }
            FinPatch patch = new FinPatch(fx);
            boolean midiPatch = patch.load(inst, (short) 0);
            // With neither a sound nor a patch, the score-part gets no score-instrument at all.
            if (!midiPatch && sound.length() == 0)
                return;
            // The midi-instrument below reuses this id to refer to the instrument; for a
            // score-part with id P2 it is P2-I1.
            String id = scorePart.getAttribute("id") + "-I1";
            Element instrument = document.createElement("score-instrument");
            instrument.setAttribute("id", id);
            instrument.appendChild(document.createElement("instrument-name"));
            if (sound.length() > 0)
            {
                instrument.appendChild(DomTools.createTextElement(document, "instrument-sound", sound));
                instrument.appendChild(document.createElement(ensemble ? "ensemble" : "solo"));
            }
            scorePart.appendChild(instrument);
            if (!midiPatch)
                return;
            patch.createXmlValues((short) 0);
            Element midi = document.createElement("midi-instrument");
            midi.setAttribute("id", id);
            // A bank of 0 is left out, so such a patch gives only midi-program.
            if (patch.getXmlBank() != 0)
                midi.appendChild(DomTools.createTextElement(document, "midi-bank", patch.getXmlBank()));
            midi.appendChild(DomTools.createTextElement(document, "midi-program", patch.getXmlPatch()));
            scorePart.appendChild(midi);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
    }


    private void addGroup(Element partList, List<Element> scoreParts, GroupSpec group, int number)
    // A part-group's start before the score-part of its first staff, its stop after that of its last staff.
    {
        int start = fx.instToSlot(group.getStartInst());
        int end = fx.instToSlot(group.getEndInst());
        // Slots count from 1; a group that starts before slot 1, ends before it starts or reaches
        // past the last score-part is skipped.
        if (start < 1 || end < start || end > scoreParts.size())
            return;
        partList.insertBefore(partGroup("start", number), scoreParts.get(start - 1));
        // Each start goes right before its score-part and each stop right after it, so groups 1
        // and 2 both over slots 2 to 3 come out as start 1, start 2, the score-parts, stop 2, stop
        // 1. A null next sibling makes insertBefore append at the end.
        partList.insertBefore(partGroup("stop", number), scoreParts.get(end - 1).getNextSibling());
    }


    private Element partGroup(String type, int number)
    {
        Element partGroup = document.createElement("part-group");
        partGroup.setAttribute("type", type);
        partGroup.setAttribute("number", Integer.toString(number));
        return partGroup;
    }


    void addMultipleRest(Element measure, short cmper)
    // A multimeasure rest that starts in this measure: the number of measures it stands for, last in the measure's
    // attributes.
    {
        try
        {
            MultimeasureRest rest = new MultimeasureRest(fx);
            // A rest record at this measure whose range does not reach the next measure yields
            // nothing.
            if (!rest.load(cmper) || !rest.inRest((short) (cmper + 1)))
                return;
            Element attributes = PartToXml.getAttributes(measure);
            Element style = document.createElement("measure-style");
            // The count runs from this measure to the one before getStopBefore: a rest at measure
            // 5 with stop-before 9 stands for 4 measures.
            style.appendChild(DomTools.createTextElement(document, "multiple-rest", rest.getStopBefore() - cmper));
            attributes.appendChild(style);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
    }


    void writePackage(Transformer transformer, File file) throws Exception
    // The compressed package: its container file that names the score, the score, and the OSF metadata.
    {
        // The score entry is named after the package with .mxl swapped for .xml in any case, so
        // Song.MXL gives Song.xml; other names are kept as they are.
        String name = file.getName().replaceFirst("(?i)\\.mxl$", ".xml");
        Document container = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootfile = container.createElement("rootfile");
        rootfile.setAttribute("full-path", name);
        container.appendChild(container.createElement("container"))
            .appendChild(container.createElement("rootfiles")).appendChild(rootfile);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try
        {
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            // The container uses a default transformer; the caller's transformer, with its output
            // settings, serializes only the score.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(container), new StreamResult(zip));
            zip.putNextEntry(new ZipEntry(name));
            transformer.transform(new DOMSource(document), new StreamResult(zip));
            zip.putNextEntry(new ZipEntry("META-INF/metadata.xml"));
            createMetadata().write(zip);
        }
        finally
        {
            // Closing finishes the archive and closes the file stream, also when a step above
            // fails.
            zip.close();
        }
    }


    private OsfMetadata createMetadata()
    // The file info of the document, and the key and time in the first measure's attributes.
    {
        // Created outside the try so a failure still returns an OsfMetadata, then without the
        // values read here, as saveToOsf is not reached.
        OsfMetadata osf = new OsfMetadata();
        try
        {
            OutputMetadata metadata = new OutputMetadata();
            // as the header read it (TextToXml.addHeader)
            metadata.setTitle(RawText.getTitleText());
            metadata.setComposerCreator(RawText.getComposerText());
            metadata.setRights(RawText.getCopyrightText());
            metadata.setDescription(RawText.getDescriptionText());
            Element part = DomTools.getFirstChild(document.getDocumentElement(), "part");
            Element measure = part == null ? null : DomTools.getFirstChild(part, "measure");
            // The chain stops at the first missing element, and then no key or time is set.
            Element attributes = measure == null ? null : DomTools.getFirstChild(measure, "attributes");
            if (attributes != null)
            {
                metadata.setXmlKey(DomTools.getFirstChild(attributes, "key"));
                metadata.setXmlTime(DomTools.getFirstChild(attributes, "time"));
            }
            metadata.saveToOsf(osf);
        }
        catch (DoletRuntimeException e)
        {
            FinaleToXml.report(e);
        }
        return osf;
    }
}
