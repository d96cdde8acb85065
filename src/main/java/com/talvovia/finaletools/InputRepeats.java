/*
 * Records, as measures are imported, the numbers of measures where an ending starts and where one
 * stops. Each kind goes in a sorted set, so a measure is kept once and the numbers stay in
 * ascending order.
 */
package com.talvovia.finaletools;

import java.util.SortedSet;
import java.util.TreeSet;

final class InputRepeats
// Collects, while measures are imported, where endings were created: the measures where an ending
// starts, and those where a backward repeat closes an ending.
{
    private final SortedSet<Short> endingStarts = new TreeSet<Short>();
    private final SortedSet<Short> endingStops = new TreeSet<Short>();


    void addEndingData(short measure, boolean isStart)
    {
        if (isStart)
            endingStarts.add(measure);
        else
            endingStops.add(measure);
    }
}
