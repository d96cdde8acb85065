package com.talvovia.finaletools;

/**
 * Describes Midi patch changes on an instrument basis.
 */
final class FinPatch extends Other
{
    FinPatch(Pdk pdk) { super(pdk, Extag.XOT_FIN_PATCH); this.pdk = pdk; }

    /* Private data members */
    private short patchAndPatchType1 = 0;
    private short bankData1 = 0;
    private short patchAndPatchType2 = 0;
    private short bankData2 = 0;
    private short patchAndPatchType3 = 0;
    private short bankData3 = 0;
    private int xmlPatch = 0;
    private int xmlBank = 0;

    private final Pdk pdk;

    /* public setter / getters */
    /***
     * Returns the bank data value.
     *
     * @param index
     *            -if this index is greater than the number of possible types, the method will return 0
     * @return bankData for index, or 0
     * */
    public short getBankData(int index)
    {
        switch (index)
        {
        case 0:
            return bankData1;
        case 1:
            return bankData2;
        case 2:
            return bankData3;
        default:
            return 0;
        }
    }

    /**
     * set the bank data value for a specified index.
     *
     * @param index
     *            - if index is outside the range of possible types, this method will do nothing.
     * @param bankData
     *            - a short to set as bank data
     */
    public void setBankData(int index, short bankData)
    {
        switch (index)
        {
        case 0:
            bankData1 = bankData;
            break;
        case 1:
            bankData2 = bankData;
            break;
        case 2:
            bankData3 = bankData;
            break;
        default:
            break;
        }
    }

    /***
     * returns the patchandPatchType value
     *
     * @param index
     *            - if this index is greater than the number of possible types, the method will return 0
     * @return the patchAndPatchType value for this index, or 0;
     * */

    public short getPatchAndPatchType(int index)
    {
        switch (index)
        {
        case 0:
            return patchAndPatchType1;
        case 1:
            return patchAndPatchType2;
        case 2:
            return patchAndPatchType3;
        default:
            return 0;
        }
    }

    /***
     * set the patchAndPatchType value for this index
     *
     * @param index
     *            - if index is outside the range of possible types, this method will do nothing.
     * @param patchAndPatchType
     *            - a short
     * */

    public void setPatchAndPatchType(int index, short patchAndPatchType)
    {
        switch (index)
        {
        case 0:
            patchAndPatchType1 = patchAndPatchType;
            break;
        case 1:
            patchAndPatchType2 = patchAndPatchType;
            break;
        case 2:
            patchAndPatchType3 = patchAndPatchType;
            break;
        default:
            break;
        }
    }

    public int getXmlPatch()
    {
        return xmlPatch;
    }

    public int getXmlBank()
    {
        return xmlBank;
    }

    /***
     * createXMLValues interprets the finale-format values of patch and bank and creates midi-compatible values.
     *
     * @param index
     *            - if index is outside the range of possible types, patch and bank data are taken as 0.
     * */

    public void createXmlValues(short index) {
        try
        {
            short patchAndPatchType = getPatchAndPatchType(index);
            short bankData = getBankData(index);

            short patchTypeByte = Pdk.hiOneByte(patchAndPatchType);

            int midiPatch = ((patchAndPatchType) & 255);

            xmlPatch = midiPatch + 1;

            if (patchTypeByte != 0)
            {
                int midiBank = bankData & 255;
                int midiBankMsb = bankData >>> 8;
                midiBank += midiBankMsb * 128;
                // 1-based bank number
                xmlBank = midiBank + 1;
            }
            else
                xmlBank = 0;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, errorMessage);
        }
    }

    interface PatchType
    {
        short PC = 0;                             // patch only
        short C0_C32_PC = 1;                      // cc00, cc32 and patch
        short C0_PC = 2;                          // cc00 and patch
        short C32_PC = 3;                         // cc32 and patch
        short PC_PC = 4;                          // patch and patch
    }

    private static final String errorMessage;

    // decodes the message with a five-value repeating xor key
    static
    {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 126;
                break;
            case 1:
                key = 10;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 29;
                break;
            }
            chars[i] ^= key;
            i++;
        }
        while (i < chars.length);
        errorMessage = new String(chars).intern();
    }
}
