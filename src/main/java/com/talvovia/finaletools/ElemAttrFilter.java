/*
 * A DOM traversal filter that accepts an element only when it passes each test in turn: node type,
 * tag name, attribute presence, then attribute value. Every rejection is FILTER_SKIP, not
 * FILTER_REJECT, so a TreeWalker still visits the children of a skipped element.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

final class ElemAttrFilter implements NodeFilter
// Accepts the elements with a given tag name ("" = any) that have a given attribute with a given
// value ("" = any value).
{
    private final String tagName;
    private final String attributeName;
    private final String attributeValue;


    ElemAttrFilter(String ptagName, String pattributeName, String pattributeValue)
    {
        tagName = ptagName;
        attributeName = pattributeName;
        attributeValue = pattributeValue;
    }


    @Override
    public short acceptNode(Node node)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return NodeFilter.FILTER_SKIP;
        Element element = (Element) node;
        if (tagName.length() > 0 && !element.getTagName().equals(tagName))
            return NodeFilter.FILTER_SKIP;
        // The attribute must exist even when any value is allowed, so an empty attributeValue
        // never matches an element lacking it.
        if (!element.hasAttribute(attributeName))
            return NodeFilter.FILTER_SKIP;
        if (attributeValue.length() > 0 && !element.getAttribute(attributeName).equals(attributeValue))
            return NodeFilter.FILTER_SKIP;
        return NodeFilter.FILTER_ACCEPT;
    }
}
