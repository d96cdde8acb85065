package com.talvovia.finaletools;

/***
 * Contains the ID for an executable shape as well as information needed to execute this shape
 * in a score file.
 */
final class ExecutableShapeDef extends OtherNoInci
{
    ExecutableShapeDef(Pdk pdk) { super(pdk, Extag.OT_EXECUTABLE_SHAPE_DEF); }

    private interface Flags
    {
        short LOG_ALL = 0x0800;                   // full log output
        short LIST = 0x0400;                      // list out commands to file
        short QUIT_AT_END = 0x0100;               // force finale to quit when done
    }

    private short shapeID = 0;                    // index into execshap records
    private short timeScale = 0;                  // times x 1000; 0 =default
    private short levelScale = 0;                 // levels x 1000; 0 =default
    private short sampleRate = 0;
    private short repeatCount = 0;
    private short flag = 0;

    /* access methods */
    /**
     * @return shapeID
     */
    public short getShapeID() { return shapeID; }

    /**
     * @param shapeID the shapeID to set
     */
    public void setShapeID(short shapeID) { this.shapeID = shapeID; }

    /**
     * @return timeScale
     */
    public short getTimeScale() { return timeScale; }

    /**
     * @param timeScale the timeScale to set
     */
    public void setTimeScale(short timeScale) { this.timeScale = timeScale; }

    /**
     * @return levelScale
     */
    public short getLevelScale() { return levelScale; }

    /**
     * @param levelScale the levelScale to set
     */
    public void setLevelScale(short levelScale) { this.levelScale = levelScale; }

    /**
     * @return sampleRate
     */
    public short getSampleRate() { return sampleRate; }

    /**
     * @param sampleRate the sampleRate to set
     */
    public void setSampleRate(short sampleRate) { this.sampleRate = sampleRate; }

    /**
     * @return repeatCount
     */
    public short getRepeatCount() { return repeatCount; }

    /**
     * @param repeatCount the repeatCount to set
     */
    public void setRepeatCount(short repeatCount) { this.repeatCount = repeatCount; }

    /**
     * @return flag
     */
    public short getFlag() { return flag; }

    /**
     * @param flag the flag to set
     */
    public void setFlag(short flag) { this.flag = flag; }


    /* Flag getter/setter methods */
    private void setFlagBit(short bitValue, boolean set)
    {
        if (set)
        {
            flag |= bitValue;
        }
        else flag &= ~bitValue;
    }

    /** Returns flag value of LOG_ALL. */
    public boolean isLogAll()
    {
        return (flag & Flags.LOG_ALL) != 0;
    }
    /** Sets flag value of LOG_ALL. */
    public void setLogAll(boolean set)
    {
        setFlagBit(Flags.LOG_ALL, set);
    }
    /** Returns flag value of LIST. */
    public boolean isList()
    {
        return (flag & Flags.LIST) != 0;
    }
    /** Sets flag value of LIST. */
    public void setList(boolean set)
    {
        setFlagBit(Flags.LIST, set);
    }
    /** Returns flag value of QUIT_AT_END. */
    public boolean isQuitAtEnd()
    {
        return (flag & Flags.QUIT_AT_END) != 0;
    }
    /** Sets flag value of QUIT_AT_END. */
    public void setQuitAtEnd(boolean set)
    {
        setFlagBit(Flags.QUIT_AT_END, set);
    }
}
