package com.talvovia.util;

import java.util.HashMap;

public class IntStringHashMap
// A map from int to String that answers a default value for a missing key and can be locked read-only.
{
    private final HashMap<Integer, String> map = new HashMap<Integer, String>();
    private final String defaultValue;
    private boolean locked = false;


    public IntStringHashMap()
    {
        this("");
    }


    public IntStringHashMap(String pdefaultValue)
    {
        defaultValue = pdefaultValue;
    }


    public String put(int key, String value)
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        String old = map.put(key, value);
        return old == null ? defaultValue : old;
    }


    public String get(int key)
    {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }


    public boolean containsKey(int key)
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
