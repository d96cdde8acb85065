/*
 * Adapts LockableMap to String keys and values, with the empty string as the default unless
 * another is given; get on a missing key and put on a new one both answer that default.
 */
package com.talvovia.util;

public class StringStringHashMap extends LockableMap<String, String>
// A map from String to String that answers a default value for a missing key and can be locked read-only.
{
    public StringStringHashMap()
    {
        this("");
    }


    public StringStringHashMap(String pdefaultValue)
    {
        super(pdefaultValue);
    }


    public String put(String key, String value)
    {
        return putValue(key, value);
    }


    public String get(String key)
    {
        return getValue(key);
    }
}
