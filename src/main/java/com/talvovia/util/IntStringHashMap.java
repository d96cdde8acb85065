/*
 * Adapts LockableMap to int keys and String values. Missing keys read as the default, the empty
 * string unless another is given, and put answers the previous value or that default.
 */
package com.talvovia.util;

public class IntStringHashMap extends LockableMap<Integer, String>
// A map from int to String that answers a default value for a missing key and can be locked read-only.
{
    public IntStringHashMap()
    {
        this("");
    }


    public IntStringHashMap(String pdefaultValue)
    {
        super(pdefaultValue);
    }


    public String put(int key, String value)
    {
        return putValue(key, value);
    }


    public String get(int key)
    {
        return getValue(key);
    }
}
