/*
 * Keeps a staff's full and abbreviated names as raw-text numbers and its instrument as a
 * fixed-size UUID byte array. The part-name readers and writers go through these ids to reach the
 * raw texts.
 */
package com.talvovia.finaletools;

final class StaffSpec extends OtherNoInci
// The staff record: cmper is the staff (instrument number). Its names are raw texts (Extag.TX_TEXT_BLOCK); its
// instrument is a UUID, as the instrument maps name it.
{
    private short fullNameID;        // the raw text of the full name, 0 for none
    private short abbrvNameID;        // the raw text of the abbreviated name, 0 for none
    /**
     * getUuid returns this array itself, so writing into it changes the record.
     */
    private final byte[] uuid = new byte[InstUUID.INST_UUID_SIZE];


    StaffSpec(Pdk pfx, Version version)
    {
        super(pfx, Extag.OT_STAFF_SPEC, version);
    }


    short getFullNameID()
    {
        return fullNameID;
    }


    void setFullNameID(short id)
    {
        fullNameID = id;
    }


    short getAbbrvNameID()
    {
        return abbrvNameID;
    }


    void setAbbrvNameID(short id)
    {
        abbrvNameID = id;
    }


    byte[] getUuid()
    {
        return uuid;
    }


    void setUuid(byte[] value)
    {
        // Copies exactly INST_UUID_SIZE bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException, a null one throws NullPointerException, and bytes past
        // that size are ignored.
        System.arraycopy(value, 0, uuid, 0, uuid.length);
    }
}
