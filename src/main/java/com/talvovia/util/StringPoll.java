/*
 * Adapts Poll to String values; getWinner answers the most-voted string, the one first voted for
 * on a tie, or the constructor's default with no votes.
 */
package com.talvovia.util;

public class StringPoll extends Poll<String>
// Counts votes for values of type String; the winner is the value with most votes, or the default.
{
    public StringPoll(String pdefaultWinner)
    {
        super(pdefaultWinner);
    }


    public void addVote(String value)
    {
        vote(value);
    }


    public String getWinner()
    {
        return winner();
    }
}
