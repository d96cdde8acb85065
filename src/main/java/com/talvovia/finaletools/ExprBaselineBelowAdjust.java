/*
 * Binds Baseline to the 2007 below-adjust tag. Its four two-argument methods (create, load,
 * previous and next) forward to the three-argument Baseline versions with 0 fixed as the third
 * argument and return whatever boolean that call gives.
 */
package com.talvovia.finaletools;

/**
 *
 * Represents the XDT_EXPR_BASELINE_BELOW_ADJUST_2007 element.
 */
final class ExprBaselineBelowAdjust extends Baseline
{
    ExprBaselineBelowAdjust(Pdk pdk, Version version)
    {
        super(pdk, Extag.XDT_EXPR_BASELINE_BELOW_ADJUST_2007, version);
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
