/*
 * Wraps a HashSet of strings with a one-way lock: after lock, add throws
 * UnsupportedOperationException, while contains still answers.
 */
package com.talvovia.util;

import java.util.HashSet;

public class StringHashSet
// A set of strings that can be locked read-only.
{
    private final HashSet<String> set = new HashSet<String>();
    private boolean locked = false;


    public boolean add(String s)
    {
        if (locked)
            throw new UnsupportedOperationException("locked");
        // Answers false for a string already present, leaving the set unchanged.
        return set.add(s);
    }


    public boolean contains(String s)
    {
        return set.contains(s);
    }


    public void lock()
    {
        locked = true;
    }
}
