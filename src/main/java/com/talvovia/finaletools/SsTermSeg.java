/*
 * Bundles the three parts of one smart-shape end, each made when the segment is made.
 */
package com.talvovia.finaletools;

final class SsTermSeg
// One end of a smart shape (a part of a SmartShape): its point, the point's adjustment and the adjustment
// of its control points.
{
    /**
     * The parts are never replaced, and the getters return these same objects, so changes made
     * through them change the segment.
     */
    private SsEndPt endPt = new SsEndPt();
    private SsEndPtAdj endPtAdj = new SsEndPtAdj();
    private SsCtlPtAdj ctlPtAdj = new SsCtlPtAdj();


    SsEndPt getEndPt()
    {
        return endPt;
    }


    SsEndPtAdj getEndPtAdj()
    {
        return endPtAdj;
    }


    SsCtlPtAdj getCtlPtAdj()
    {
        return ctlPtAdj;
    }
}
