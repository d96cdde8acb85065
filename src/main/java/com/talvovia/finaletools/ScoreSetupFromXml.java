/*
 * Sets up score-level records during an import, at three points of the importer's run. readScore
 * runs once before the part list, readScorePart runs for each score-part once its first staff
 * exists, and readMultipleRest runs for each measure as PartFromXml converts it. Every step has
 * its own catch, so one that fails is reported and the import goes on with the next.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;

final class ScoreSetupFromXml
// The score's setup, for the import: the images of the credits, the part list's instruments, MIDI patches and
// parts of several staves, and the multimeasure rests of the measures.
{
    private ScoreSetupFromXml()
    {
    }


    static void readScore(FinaleFromXml importer, Element score)
    // Before the part list: the instrument names after the document's last staff and the multimeasure rests are
    // left from earlier imports and go; then the instrument maps are read, and each image of the credits that the
    // host supports gets a file record.
    {
        Pdk fx = importer.getPdk();
        Version version = importer.getVersion();
        // The highest instrument number among the slots, found by walking slots from 1 until
        // slotToInst gives 0. With instruments 3, 1 and 2 in slots 1 to 3, last is 3.
        short last = 0;
        for (short slot = 1; fx.slotToInst(slot) != 0; slot++)
            last = (short) Math.max(last, fx.slotToInst(slot));
        try
        {
            InstDefinitionName.deleteAfter(fx, version, last);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
        // A separate try, so a failed deletion of names does not stop the multimeasure rests from
        // being deleted.
        try
        {
            MultimeasureRest.deleteAll(fx);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
        // Set up before any score-part's readPatch looks up sounds through InstUUID.
        InstUUID.initializeMaps(fx, version);
        for (Element credit : FinaleFromXml.children(score, "credit"))
            for (Element image : FinaleFromXml.children(credit, "credit-image"))
                readImage(fx, version, image);
    }


    private static void readImage(Pdk fx, Version version, Element image)
    {
        try
        {
            // The type is checked against both the version and the platform the host reports.
            if (FileType.getGraphicsValue(image.getAttribute("type"), version, fx.finalePlatform()) == 0)
                return;
            FileDesc file = new FileDesc(fx);
            // The source attribute is stored as given, with the DOS path type.
            file.setPathType(FileDesc.PathType.DOS_PATH);
            file.setPath(image.getAttribute("source"));
            file.create((short) -1);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
    }


    static void readScorePart(FinaleFromXml importer, Element score, Element scorePart, short inst)
    // A score-part, once its first staff is added: the other staves of its part below it, in a multi-staff group,
    // and the staff's MIDI patch.
    {
        try
        {
            addStaves(importer.getPdk(), score, scorePart.getAttribute("id"), inst);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
        try
        {
            readPatch(importer, scorePart, inst);
        }
        catch (DoletRuntimeException e)
        {
            FinaleFromXml.report(e);
        }
    }


    private static void addStaves(Pdk fx, Element score, String id, short inst)
    // The number of staves is read from the first measure's attributes; a group holds three staves at most.
    {
        Element part = DomTools.getFirstChildWithAttr(score, "part", "id", id);
        Element measure = part == null ? null : DomTools.getFirstChild(part, "measure");
        Element attributes = measure == null ? null : DomTools.getFirstChild(measure, "attributes");
        // If the part, its first measure or its attributes are missing, the part counts as one
        // staff.
        int staves = attributes == null ? 1 : DomTools.getIntText(DomTools.getFirstChild(attributes, "staves"), 1);
        if (staves < 2)
            return;
        MultiStaffInstGroup group = new MultiStaffInstGroup(fx);
        group.setStaffNum1(inst);
        // Each addStaff adds a new staff and gives its number; the second and third staves go into
        // the group with inst.
        group.setStaffNum2(fx.addStaff());
        if (staves > 2)
            group.setStaffNum3(fx.addStaff());
        // Staves beyond the third are still added but belong to no group: with 5 staves, two more
        // are added outside it.
        for (int staff = 4; staff <= staves; staff++)
            fx.addStaff();
        // The group record is created only after all its staves exist.
        group.create((short) -1);
    }


    private static void readPatch(FinaleFromXml importer, Element scorePart, short inst)
    // The instrument's UUID, as the instrument maps name its sound (from 2012 on); the midi-instrument's program and
    // bank, packed as FinPatch.createXmlValues unpacks them. Without a program, a document before 2012 takes its
    // instrument's sound's GM instrument.
    {
        Element instrument = DomTools.getFirstChild(scorePart, "score-instrument");
        Element sound = instrument == null ? null : DomTools.getFirstChild(instrument, "instrument-sound");
        // The UUID is taken from the sound only from FIN_2012 on; an unknown sound gives null and
        // leaves the staff record as it is.
        if (sound != null && importer.getVersion().GE(Version.FIN_2012))
        {
            byte[] uuid = InstUUID.uuidFromXml(DomTools.getText(sound).trim(),
                DomTools.getFirstChild(instrument, "ensemble") != null);
            if (uuid != null)
            {
                StaffSpec staffSpec = new StaffSpec(importer.getPdk(), importer.getVersion());
                // The staff record is created when none loads, then saved with the UUID.
                if (!staffSpec.load(inst))
                    staffSpec.create(inst);
                staffSpec.setUuid(uuid);
                staffSpec.save();
            }
        }
        // Stays 0, meaning no patch, unless an older document's sound or a midi-program supplies
        // one.
        int program = 0;
        if (sound != null && importer.getVersion().LT(Version.FIN_2012))
            program = InstUUID.gmFromXml(DomTools.getText(sound).trim());
        int bank = 0;
        Element midi = DomTools.getFirstChild(scorePart, "midi-instrument");
        if (midi != null)
        {
            // A midi-program overrides the program taken from the sound; without that element the
            // program keeps its value.
            program = DomTools.getIntText(DomTools.getFirstChild(midi, "midi-program"), program);
            bank = DomTools.getIntText(DomTools.getFirstChild(midi, "midi-bank"), 0);
        }
        // MusicXML numbers programs and banks from 1, so a value below 1 writes no patch.
        if (program < 1)
            return;
        FinPatch patch = new FinPatch(importer.getPdk());
        short type = bank > 0 ? FinPatch.PatchType.C0_C32_PC : FinPatch.PatchType.PC;
        // The high byte holds the patch type and the low byte holds program - 1: program 1 gives 0
        // and program 41 gives 40.
        patch.setPatchAndPatchType(0, (short) (type << 8 | (program - 1)));
        if (bank > 0)
            patch.setBankData(0, (short) ((bank - 1) / 128 << 8 | (bank - 1) % 128));
        // The patch record is stored under the staff's inst with inci 0.
        patch.create(inst, (short) 0);
    }


    static void readMultipleRest(FinaleFromXml importer, Element measure, short cmper)
    // A multiple-rest in the measure's attributes starts a multimeasure rest with the document's default settings.
    {
        for (Element attributes : FinaleFromXml.children(measure, "attributes"))
        {
            for (Element style : FinaleFromXml.children(attributes, "measure-style"))
            {
                Element multiple = DomTools.getFirstChild(style, "multiple-rest");
                if (multiple == null)
                    continue;
                try
                {
                    // The defaults are loaded for each multiple-rest, so every rest starts from
                    // the document's current settings.
                    Settings25 defaults = new Settings25(importer.getPdk());
                    defaults.load();
                    MultimeasureRest rest = new MultimeasureRest(importer.getPdk());
                    rest.copyFrom(defaults);
                    // The rest stops before cmper plus the count: a multiple-rest of 4 in measure
                    // 10 stops before measure 14.
                    rest.setStopBefore((short) (cmper + DomTools.getIntText(multiple)));
                    rest.create(cmper);
                }
                catch (DoletRuntimeException e)
                {
                    FinaleFromXml.report(e);
                }
            }
        }
    }
}
