package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts and counts the nodes whose parent element has a given tag name.
 */
final class DirectionFilter implements NodeFilter 
{
	private int count = 0;
	private static final String tagName = decode("".toCharArray());
	public int getCount() { return count; }
	@Override
	public short acceptNode(Node child) {
		Node parent = child.getParentNode();
		if (parent.getNodeType() == Node.ELEMENT_NODE)
		{
			Element parentElement = (Element)parent;
			String tag = parentElement.getTagName();
			if (tag.equals(tagName))
			{
				++count;
				return NodeFilter.FILTER_ACCEPT;
			}
		}
		return NodeFilter.FILTER_REJECT;
	}

	public void reset() { count = 0; }

	// Reverses the XOR encoding of the string.
	private static String decode(char[] s)
	{
		for (int i=0, length=s.length; i<length; ++i)
			s[i] ^= ((i%5) == 0) ? 0x0b : (((i%5) == 1) ? 0x07 : (((i%5) == 2) ? 0x72 : (((i%5) == 3) ? 0x44 : 0x4e)));
		return new String(s).intern();
	}
}
