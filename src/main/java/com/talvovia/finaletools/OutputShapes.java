/*
 * Declares indexed access to output shapes: each index carries a shape ID, a done flag, an XML
 * element and a staff number, with lookups from cmper to shape index and shape-number loading into
 * an element.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;

interface OutputShapes

{
    short getSxId(int shapeIndex);

    void setSxId(int shapeIndex, short cmper);

    boolean isDone(int index);

    void setDone(int index, boolean isDone);

    Element getXml(int index);

    void setXml(int index, Element xml);

    int getStaff(int index);

    void setStaff(int index, int staff);

    boolean isEntryBased(int shapeIndex);

    Version getVersion();

    void clearIDs();

    void clearEndOfMeasure(short cmper);

    int getShapeIndex(short cmper, int index);

    void loadShapeNumber(Element attachedTo, int shapeIndex, boolean isSystemStart);
}
