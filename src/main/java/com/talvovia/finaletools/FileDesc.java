package com.talvovia.finaletools;

/**
 *
 * A FileDesc object contains the information necessary to
 * piece together a physical file reference and path.
 */
final class FileDesc extends OtherNoInci
{
    FileDesc(Pdk pdk) { super(pdk, Extag.XOT_FILE_DESC); this.pdk = pdk; }

    interface PathType
    {
        short NONE = 0;
        short DOS_PATH = 1;
        short MAC_FSSPEC = 2;
    }

    /* Private member fields */
    private short fdVersion = 0x0100;
    private short pathType = 0;                   // value from PathType
    private short pathID = 0;

    private short volRefNum = 0;                  // The volume reference number.
    private int dirID = 0;                        // The directory ID

    private String path = "";
    private int fileType = 0;

    private final Pdk pdk;

    /* Access methods */
    /** Returns the fdVersion */
    public short getFdVersion()
    {
        return fdVersion;
    }

    /** Sets the fdVersion. */
    public void setFdVersion(short fdVersion)
    {
        this.fdVersion = fdVersion;
    }

    /** Returns the path type */
    public short getPathType()
    {
        return pathType;
    }

    /**
     * Sets the path type.
     */
    public void setPathType(short pathType)
    {
        this.pathType = pathType;
    }

    /** Returns the pathID */
    public short getPathID()
    {
        return pathID;
    }

    /** Sets the pathID. */
    public void setPathID(short pathID)
    {
        this.pathID = pathID;
    }

    /** Returns the volRefNum */
    public short getVolRefNum()
    {
        return volRefNum;
    }

    /** Sets the volRefNum. */
    public void setVolRefNum(short volRefNum)
    {
        this.volRefNum = volRefNum;
    }

    /** Returns the dirID */
    public int getDirID()
    {
        return dirID;
    }

    /** Sets the dirID. */
    public void setDirID(int dirID)
    {
        this.dirID = dirID;
    }

    /** Returns the pathname */
    public String getPath()
    {
        return path;
    }

    /** Sets the path. */
    public void setPath(String path)
    {
        this.path = path;
    }

    /** Returns the fileType */
    public int getFileType()
    {
        return fileType;
    }
}
