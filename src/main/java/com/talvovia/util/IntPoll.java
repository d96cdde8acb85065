/*
 * Adapts Poll to int values, boxing each vote; getWinner answers the constructor's default until a
 * vote is cast.
 */
package com.talvovia.util;

public class IntPoll extends Poll<Integer>
// Counts votes for values of type int; the winner is the value with most votes, or the default.
{
    public IntPoll(int pdefaultWinner)
    {
        super(pdefaultWinner);
    }


    public void addVote(int value)
    {
        vote(value);
    }


    public int getWinner()
    {
        return winner();
    }
}
