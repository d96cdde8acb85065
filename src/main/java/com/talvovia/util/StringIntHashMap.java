package com.talvovia.util;

import java.util.HashMap;

public class StringIntHashMap
// A map from String to int that answers a default value for a missing key and can be locked read-only.
{
    private final HashMap<String, Integer> map = new HashMap<String, Integer>();
    private final int defaultValue;
    private boolean locked = false;


    public StringIntHashMap()
    {
        this(0);
    }


    public StringIntHashMap(int pdefaultValue)
    {
        defaultValue = pdefaultValue;
    }


    public int put(String key, int value)
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        Integer old = map.put(key, value);
        return old == null ? defaultValue : old;
    }


    public int get(String key)
    {
        Integer value = map.get(key);
        return value == null ? defaultValue : value;
    }


    public boolean containsKey(String key)
    {
        return map.containsKey(key);
    }


    public void clear()
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        map.clear();
    }


    public void lock()
    {
        locked = true;
    }
}
