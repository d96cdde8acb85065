package com.talvovia.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntPoll
// Counts votes for values; the winner is the value with most votes (the first to reach that count on a tie),
// or the default while no vote is cast.
{
    private final LinkedHashMap<Integer, Integer> votes = new LinkedHashMap<Integer, Integer>();
    private final int defaultWinner;
    private int entries = 0;


    public IntPoll(int pdefaultWinner)
    {
        defaultWinner = pdefaultWinner;
    }


    public void addVote(int value)
    {
        Integer count = votes.get(value);
        votes.put(value, count == null ? 1 : count + 1);
        entries++;
    }


    public int getWinner()
    {
        int winner = defaultWinner;
        int most = 0;
        for (Map.Entry<Integer, Integer> vote : votes.entrySet())
        {
            if (vote.getValue() > most)
            {
                most = vote.getValue();
                winner = vote.getKey();
            }
        }
        return winner;
    }


    public int getEntries()
    {
        return entries;
    }
}
