package com.talvovia.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringPoll
// Counts votes for values; the winner is the value with most votes (the first to reach that count on a tie),
// or the default while no vote is cast.
{
    private final LinkedHashMap<String, Integer> votes = new LinkedHashMap<String, Integer>();
    private final String defaultWinner;
    private int entries = 0;


    public StringPoll(String pdefaultWinner)
    {
        defaultWinner = pdefaultWinner;
    }


    public void addVote(String value)
    {
        Integer count = votes.get(value);
        votes.put(value, count == null ? 1 : count + 1);
        entries++;
    }


    public String getWinner()
    {
        String winner = defaultWinner;
        int most = 0;
        for (Map.Entry<String, Integer> vote : votes.entrySet())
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
