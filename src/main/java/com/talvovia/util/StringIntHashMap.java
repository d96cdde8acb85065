/*
 * Adapts LockableMap to String keys and int values, 0 by default; get on a missing key answers the
 * default, and put answers the value replaced or the default.
 */
package com.talvovia.util;

public class StringIntHashMap extends LockableMap<String, Integer>
// A map from String to int that answers a default value for a missing key and can be locked read-only.
{
    public StringIntHashMap()
    {
        this(0);
    }


    public StringIntHashMap(int pdefaultValue)
    {
        super(pdefaultValue);
    }


    public int put(String key, int value)
    {
        return putValue(key, value);
    }


    public int get(String key)
    {
        return getValue(key);
    }
}
