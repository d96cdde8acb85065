/*
 * Tallies votes in a LinkedHashMap, so values keep the order of their first vote, and picks the
 * winner on demand with a single scan. entries counts every vote cast, repeats included.
 */
package com.talvovia.util;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Poll<T>
// Counts votes for values; the winner is the value with most votes (on a tie, the one voted for first),
// or the default while no vote is cast: the base of the typed polls.
{
    private final LinkedHashMap<T, Integer> votes = new LinkedHashMap<T, Integer>();
    private final T defaultWinner;
    private int entries = 0;


    Poll(T pdefaultWinner)
    {
        defaultWinner = pdefaultWinner;
    }


    final void vote(T value)
    {
        Integer count = votes.get(value);
        // The first vote for a value inserts it with count 1; later votes raise the count without
        // moving its place in the order.
        votes.put(value, count == null ? 1 : count + 1);
        entries++;
    }


    final T winner()
    {
        T winner = defaultWinner;
        int most = 0;
        for (Map.Entry<T, Integer> vote : votes.entrySet())
        {
            // Strictly greater, so on a tie the value reached first in insertion order keeps the
            // lead. Example: votes 7, 4, 4, 7 give both two; 7 was voted for first, so it wins.
            // Since most starts at 0 and each count is at least 1, any vote beats the default.
            if (vote.getValue() > most)
            {
                most = vote.getValue();
                winner = vote.getKey();
            }
        }
        return winner;
    }


    public final int getEntries()
    {
        return entries;
    }
}
