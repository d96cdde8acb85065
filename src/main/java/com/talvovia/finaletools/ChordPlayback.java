/*
 * Collects the playback values of a chord suffix by walking its incis with a second record, so the
 * record the caller holds is not moved.
 */
package com.talvovia.finaletools;

import java.util.Arrays;

final class ChordPlayback extends Other
// One playback value of a chord suffix: cmper is the suffix, one inci for each value.
{
    private short value;        // semitone offset of a note that is played

    private final Pdk fx;


    ChordPlayback(Pdk pfx)
    {
        super(pfx, Extag.OT_CHORD_PLAYBACK);
        fx = pfx;
    }


    short[] getAll(short pcmper)
    // The values of all incis of the suffix pcmper, in order; empty when it has none. This record is
    // left as it is.
    {
        short[] values = new short[0];
        ChordPlayback playback = new ChordPlayback(fx);
        // The walk starts below inci 0, and each step asks for the inci after the one just loaded,
        // stopping when nextInci returns false.
        for (boolean more = playback.nextInci(pcmper, (short) -1); more; more = playback.nextInci(pcmper, playback.getInci()))
        {
            values = Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = playback.value;
        }
        return values;
    }
}
