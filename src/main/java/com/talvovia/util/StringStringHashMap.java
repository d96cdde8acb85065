package com.talvovia.util;

import java.util.HashMap;

public class StringStringHashMap
// A map from String to String that answers a default value for a missing key and can be locked read-only.
{
    private final HashMap<String, String> map = new HashMap<String, String>();
    private final String defaultValue;
    private boolean locked = false;


    public StringStringHashMap()
    {
        this("");
    }


    public StringStringHashMap(String pdefaultValue)
    {
        defaultValue = pdefaultValue;
    }


    public String put(String key, String value)
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        String old = map.put(key, value);
        return old == null ? defaultValue : old;
    }


    public String get(String key)
    {
        String value = map.get(key);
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
