/*
 * Backs the typed maps with a HashMap, a default value and a one-way lock. Once lock is called,
 * putValue and clear throw UnsupportedOperationException, while getValue and containsKey still
 * work; nothing unlocks it.
 */
package com.talvovia.util;

import java.util.HashMap;

abstract class LockableMap<K, V>
// A map that answers a default value for a missing key and can be locked read-only: the base of the typed maps.
{
    private final HashMap<K, V> map = new HashMap<K, V>();
    private final V defaultValue;
    private boolean locked = false;


    LockableMap(V pdefaultValue)
    {
        defaultValue = pdefaultValue;
    }


    final V putValue(K key, V value)
    // answers the value the key had, or the default
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        V old = map.put(key, value);
        // A null from HashMap.put means no earlier entry or a stored null; either reads as the
        // default.
        return old == null ? defaultValue : old;
    }


    final V getValue(K key)
    {
        V value = map.get(key);
        return value == null ? defaultValue : value;
    }


    public final boolean containsKey(Object key)
    {
        // The only way to tell an absent key from one stored with the default value.
        return map.containsKey(key);
    }


    public final void clear()
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        map.clear();
    }


    public final void lock()
    {
        locked = true;
    }
}
