/*
 * Collects a score's descriptive values through setters and serializes them as one small XML
 * document. Each field starts as the empty string, so a value never set still gets its element,
 * written empty. write builds a DOM tree, then copies it through an identity Transformer to the
 * caller's stream. The setters may be called in any order and any number of times before write;
 * the last value set wins.
 */
package com.talvovia.mxl;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OsfMetadata
// The OSF metadata of a score, written into a compressed MusicXML package.
{
    /**
     * Every field defaults to the empty string rather than null, so write needs no check for an
     * unset value.
     */
    private String keyMode = "";
    private String keyRoot = "";
    private String keyAccidental = "";
    private String meterBeats = "";
    private String meterBeatType = "";
    private String composerCreator = "";
    private String createdDate = "";
    private String issuedDate = "";
    private String modifiedDate = "";
    private String copyrightedDate = "";
    private String description = "";
    private String medium = "";
    private String rights = "";
    private String title = "";


    public void setKeyMode(String value)
    {
        keyMode = value;
    }


    public void setKeyRoot(String value)
    {
        keyRoot = value;
    }


    public void setKeyAccidental(String value)
    {
        keyAccidental = value;
    }


    public void setMeterBeats(String value)
    {
        meterBeats = value;
    }


    public void setMeterBeatType(String value)
    {
        meterBeatType = value;
    }


    public void setComposerCreator(String value)
    {
        composerCreator = value;
    }


    public void setCreatedDate(String value)
    {
        createdDate = value;
    }


    public void setIssuedDate(String value)
    {
        issuedDate = value;
    }


    public void setModifiedDate(String value)
    {
        modifiedDate = value;
    }


    public void setCopyrightedDate(String value)
    {
        copyrightedDate = value;
    }


    public void setDescription(String value)
    {
        description = value;
    }


    public void setMedium(String value)
    {
        medium = value;
    }


    public void setRights(String value)
    {
        rights = value;
    }


    public void setTitle(String value)
    {
        title = value;
    }


    public void write(OutputStream out) throws Exception
    // Writes the metadata as a plain XML file of the package: one element for each value.
    {
        // Pairs of element name and value. This array alone fixes the order of the child elements,
        // which differs from the field order: title comes first and the key and meter values last.
        // composerCreator is written under the name composer.
        String[][] values = {
            { "title", title }, { "composer", composerCreator }, { "rights", rights }, { "description", description },
            { "medium", medium }, { "created", createdDate }, { "issued", issuedDate }, { "modified", modifiedDate },
            { "copyrighted", copyrightedDate }, { "key-root", keyRoot }, { "key-accidental", keyAccidental },
            { "key-mode", keyMode }, { "meter-beats", meterBeats }, { "meter-beat-type", meterBeatType } };
        // A fresh empty document on each call, so writing twice gives two complete, independent
        // outputs.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element metadata = document.createElement("metadata");
        document.appendChild(metadata);
        // appendChild answers the child it added, so the text goes into the new element; an empty
        // value leaves that element with no text. Example: with only setTitle("Sonata") called,
        // the output has title holding Sonata and thirteen empty elements.
        for (String[] value : values)
            metadata.appendChild(document.createElement(value[0])).setTextContent(value[1]);
        // A Transformer made with no stylesheet copies the tree unchanged; the two properties set
        // the declared encoding to UTF-8 and ask for line breaks and indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Failures in parser or transformer setup, or in writing to out, propagate from write as
        // checked exceptions.
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }
}
