package com.talvovia.finaletools;

/**
 * The FieldInfo class is a 12-byte data structure holding six two-byte values.
 */
final class FieldInfo extends Other
{
    FieldInfo(Pdk pdk)
    {
        super(pdk, Extag.XOT_FIELD_INFO);
    }

    /* Private member values */
    private final short[] values = {0,0,0,0,0,0};

    /** Getter for value_index. */
    public short getValues(int index)
    {
        return values[index];
    }

    /** Setter for value_index. */
    public void setValues(int index, short value)
    {
        this.values[index] = value;
    }

    /***
     * Four-byte values are stored as two two-byte values: the high half at index,
     * the low half at index + 1.
     * */

    int getFourbyteValue(int index)
    {
        int retVal = values[index];
        retVal <<= 16;
        retVal |= (values[index + 1] & 0xFFFF);
        return retVal;
    }


    void setFourbyteValue(int index, int value)
    {
        short highHalf = (short) ((value & 0xFFFF0000) >> 16);
        short lowHalf = (short) (value & 0xFFFF);
        setValues(index, highHalf);
        setValues(index + 1, lowHalf);
    }
}
