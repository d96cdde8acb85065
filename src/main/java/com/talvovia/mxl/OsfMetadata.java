package com.talvovia.mxl;

public class OsfMetadata
// The OSF metadata of a score, written into a compressed MusicXML package.
{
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
}
