/*
 * Lists the host program's versions as constants declared in release order. GE and LT compare by
 * that declaration order through compareTo, not by the stored numbers, so a new constant must be
 * inserted at its place in release order.
 */
package com.talvovia.finaletools;

public enum Version
// The versions of the host program, in release order.
{
    FIN_2K(20000),
    FIN_2K1(20010),
    FIN_2K2(20020),
    FIN_2K3(20030),
    FIN_2K4(20040),
    FIN_2K5(20050),
    FIN_2K8(20080),
    FIN_2K9(20090),
    FIN_2K9A(20091),
    FIN_2010(20100),
    FIN_2011(20110),
    FIN_2012(20120);

    public static boolean alwaysFalse = false;

    private final int value;


    private Version(int pvalue)
    {
        value = pvalue;
    }


    /**
     * Answers the number given at construction; neither comparison below reads it.
     */
    public int getValue()
    {
        return value;
    }


    public boolean GE(Version other)
    // greater than or equal: this version is the other one or a later one
    {
        return compareTo(other) >= 0;
    }


    public boolean LT(Version other)
    // less than: this version came before the other one
    {
        return compareTo(other) < 0;
    }
}
