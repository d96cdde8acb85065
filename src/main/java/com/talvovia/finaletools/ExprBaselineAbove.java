/*
 * Adds four two-argument forms of create, load, previous and next to a Baseline bound to this tag.
 * Each one passes 0 as the third argument to the three-argument Baseline call and returns its
 * boolean result.
 */
package com.talvovia.finaletools;

/**
 *
 * Represents the XDT_EXPR_BASELINE_ABOVE element.
 */
final class ExprBaselineAbove extends Baseline
{
    ExprBaselineAbove(Pdk pdk, Version version)
    {
        super(pdk, Extag.XDT_EXPR_BASELINE_ABOVE, version);
    }

    boolean create(short text, short tDef)
    {
        return create(text, tDef, (short) 0);
    }

    boolean load(short text, short tDef)
    {
        return load(text, tDef, (short) 0);
    }

    boolean previous(short text, short tDef)
    {
        return previous(text, tDef, (short) 0);
    }

    boolean next(short text, short tDef)
    {
        return next(text, tDef, (short) 0);
    }
}
