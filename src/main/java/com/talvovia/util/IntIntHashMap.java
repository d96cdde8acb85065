/*
 * Adapts LockableMap to int keys and values, boxing them; a missing key reads as the default, 0
 * unless another is given.
 */
package com.talvovia.util;

public class IntIntHashMap extends LockableMap<Integer, Integer>
// A map from int to int that answers a default value for a missing key and can be locked read-only.
{
    public IntIntHashMap()
    {
        this(0);
    }


    public IntIntHashMap(int pdefaultValue)
    {
        super(pdefaultValue);
    }


    /**
     * Answers the previous value or the default, so a returned 0 cannot tell a new key from a
     * stored 0; containsKey can.
     */
    public int put(int key, int value)
    {
        return putValue(key, value);
    }


    public int get(int key)
    {
        return getValue(key);
    }
}
