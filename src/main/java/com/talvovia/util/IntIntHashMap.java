package com.talvovia.util;

import java.util.HashMap;

public class IntIntHashMap
// A map from int to int that answers a default value for a missing key and can be locked read-only.
{
    private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    private final int defaultValue;
    private boolean locked = false;


    public IntIntHashMap()
    {
        this(0);
    }


    public IntIntHashMap(int pdefaultValue)
    {
        defaultValue = pdefaultValue;
    }


    public int put(int key, int value)
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        Integer old = map.put(key, value);
        return old == null ? defaultValue : old;
    }


    public int get(int key)
    {
        Integer value = map.get(key);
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
