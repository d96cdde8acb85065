/*
 * Holds score metadata as plain strings plus the key and time DOM elements, and saveToOsf copies
 * all of it into an OsfMetadata. Text fields pass straight across, while the key and time elements
 * are read through their child elements. The key's fifths count selects the root and accidental
 * from fixed 15-entry tables, one pair for minor and one for every other mode. Setters may be
 * called in any order before saveToOsf, and any unset field reaches the OsfMetadata as an empty
 * string or, for the elements, as empty key and meter values.
 */
package com.talvovia.finaletools;

import com.talvovia.mxl.OsfMetadata;

import org.w3c.dom.Element;

final class OutputMetadata
// Holds the OSF metadata values of the score and copies them into an OsfMetadata.
{
    public String getComposerCreator()
    {
        return composerCreator;
    }


    public void setComposerCreator(String creator)
    {
        this.composerCreator = creator;
    }


    public String getCreatedDate()
    {
        return createdDate;
    }


    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }


    public String getIssuedDate()
    {
        return issuedDate;
    }


    public void setIssuedDate(String issuedDate)
    {
        this.issuedDate = issuedDate;
    }


    public String getModifiedDate()
    {
        return modifiedDate;
    }


    public void setModifiedDate(String modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }


    public String getCopyrightedDate()
    {
        return copyrightedDate;
    }


    public void setCopyrightedDate(String copyrightedDate)
    {
        this.copyrightedDate = copyrightedDate;
    }


    public String getDescription()
    {
        return description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public String getRights()
    {
        return rights;
    }


    public void setRights(String rights)
    {
        this.rights = rights;
    }


    public String getTitle()
    {
        return title;
    }


    public void setTitle(String title)
    {
        this.title = title;
    }


    public String getMedium()
    {
        return medium;
    }


    public void setMedium(String medium)
    {
        this.medium = medium;
    }


    public Element getXmlKey()
    {
        return xmlKey;
    }


    public void setXmlKey(Element keyElement)
    {
        this.xmlKey = keyElement;
    }


    public Element getXmlTime()
    {
        return xmlTime;
    }


    public void setXmlTime(Element timeElement)
    {
        this.xmlTime = timeElement;
    }


    private void saveOsfKey(OsfMetadata osf)
    {
        try
        {
            // Defaults for a key element that lacks either child: fifths 0 and the mode held in
            // strings[1].
            int fifths = 0;
            String mode = strings[1];

            if (xmlKey != null)
            {
                Element fifthsElem = DomTools.getFirstChild(xmlKey, strings[3]);
                Element modeElem = DomTools.getFirstChild(xmlKey, strings[2]);

                // fifths stays 0 when the child is absent, which selects the middle table entry,
                // index 7.
                if (fifthsElem != null)
                    fifths = DomTools.getIntText(fifthsElem);

                if (modeElem != null)
                    mode = DomTools.getText(modeElem);

                // The mode is written before the table lookup, so a lookup failure leaves the mode
                // already set on the OsfMetadata.
                osf.setKeyMode(mode);

                // the lookup tables are indexed by fifths offset by 7
                if (mode.equals(strings[5]))
                {
                    // Adding 7 maps fifths -7..7 onto indexes 0..14; for example, fifths -3 reads
                    // entry 4. A value outside that range throws ArrayIndexOutOfBoundsException,
                    // which the catch below rethrows as DoletRuntimeException.
                    osf.setKeyRoot(minorRoots[fifths+7]);
                    osf.setKeyAccidental(minorAccidentals[fifths+7]);
                }
                else
                {
                    // Any mode that does not equal strings[5], including the default, uses the
                    // major tables.
                    osf.setKeyRoot(majorRoots[fifths+7]);
                    osf.setKeyAccidental(majorAccidentals[fifths+7]);
                }
            }
            else
            {
                // empty values
                osf.setKeyRoot("");
                osf.setKeyAccidental("");
                // With no key element, the mode still gets the same default as a key element that
                // has no mode child.
                osf.setKeyMode(strings[1]);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[4]);
        }
    }


    private void saveOsfTime(OsfMetadata osf)
    {
        try
        {
            Element beats, beatType;

            if (xmlTime != null)
            {
                beats = DomTools.getFirstChild(xmlTime, strings[8]);
                beatType = DomTools.getFirstChild(xmlTime, strings[6]);

                // A missing child becomes an empty string, so these calls never pass null to the
                // OsfMetadata.
                osf.setMeterBeats((beats != null) ? DomTools.getText(beats) : "");
                osf.setMeterBeatType((beatType != null) ? DomTools.getText(beatType) : "");
            }
            else
            {
                // empty values
                osf.setMeterBeats("");
                osf.setMeterBeatType("");
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[7]);
        }
    }


    public void saveToOsf(OsfMetadata osf)
    // copies metadata into the given OsfMetadata
    {
        try
        {
            // Text fields are passed as stored; they start empty, but a setter given null passes
            // null on.
            osf.setComposerCreator(composerCreator);
            osf.setCreatedDate(createdDate);
            osf.setIssuedDate(issuedDate);
            osf.setModifiedDate(modifiedDate);
            osf.setCopyrightedDate(copyrightedDate);
            osf.setDescription(description);
            osf.setMedium(medium);
            osf.setRights(rights);
            osf.setTitle(title);

            // Key and time run after the plain fields, so if either fails, those fields are
            // already copied; its DoletRuntimeException is caught here and wrapped again with
            // strings[0].
            saveOsfKey(osf);
            saveOsfTime(osf);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }


    private String composerCreator = "";
    private String createdDate = "";
    private String issuedDate = "";
    private String modifiedDate = "";
    private String copyrightedDate = "";
    private String description = "";
    private String rights = "";
    private String title = "";
    private String medium = "";
    /**
     * null means no key was set, and saveOsfKey then writes empty root and accidental values.
     */
    private Element xmlKey = null;
    private Element xmlTime = null;

    private static final String[] strings =
    {
        "",  // 0
        "",  // 1
        "",  // 2
        "",  // 3
        "",  // 4
        "",  // 5
        "",  // 6
        "",  // 7
        ""   // 8
    };

    /**
     * Fifteen entries, one for each fifths value from -7 to 7, indexed by fifths plus 7; the three
     * other key tables follow the same layout.
     */
    private static final String[] majorRoots =
    {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };


    private static final String[] majorAccidentals =
    {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    private static final String[] minorRoots =
    {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };


    private static final String[] minorAccidentals =
    {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
}
