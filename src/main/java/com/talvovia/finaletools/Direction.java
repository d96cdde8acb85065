/*
 * Classifies the elements named by strings[5] beneath one direction element and counts them as
 * text, shape, smart shape or graphic items. The constructor only stores the element and version,
 * and the counts, recorded tag names and child list keep their initial values until analyze()
 * runs, so read the getters after it. Classification uses the three static tag sets built at class
 * load, plus two tag names that analyze() tests first, one of them version-dependent. Any failure
 * during analysis is rethrown as a DoletRuntimeException.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Counts of the text, shape, smart shape and graphic items in a direction.
 */
final class Direction {
	private final Element direction;
	private final Version version;
	private int textCount = 0;
	private int shapeCount = 0;
	private int smartShapeCount = 0;
	private int graphicCount = 0;
	
	private static final StringHashSet textTags = new StringHashSet(); 
	private static final StringHashSet smartShapeTags = new StringHashSet(); 
	private static final StringHashSet graphicTags = new StringHashSet(); 

	/**
	 * Indexed by analyze(): entry 5 selects the children, 0 and 2 are the specially handled tags,
	 * 3 and 4 an attribute name and value, 1 a sub-element tag, and 6 the source reported on
	 * failure.
	 */
	private static final String strings[] = new String[]  
	{
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
	};

	/**
	 * Static initializers run in textual order, so the table above already exists here; moving it
	 * below this block would make strings[2] throw NullPointerException.
	 */
	static
	{
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		// analyze() tests entry 2 before consulting this set, so this membership only affects
		// isTextTag callers.
		textTags.add(strings[2]);
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));
		textTags.add(decode(prepare("")));

		smartShapeTags.add(decode(prepare("")));
		smartShapeTags.add(decode(prepare("")));
		smartShapeTags.add(decode(prepare("")));
		smartShapeTags.add(decode(prepare("")));

		graphicTags.add(decode(prepare("")));

		textTags.lock();
		smartShapeTags.lock();
		graphicTags.lock();
	}
	Direction(Element direction, Version version)
	{
		this.direction = direction;
		this.version = version;
	}
	public int getGraphicCount() { return graphicCount; }
	public int getShapeCount() { return shapeCount; }
	public int getSmartShapeCount() { return smartShapeCount; }
	public int getTextCount() { return textCount; }
	public int getTypeCount() { return directionTypes == null ? 0 : directionTypes.length; }
	public NodeList getChildren() { return children; }
	public static boolean isGraphicTag(String tag) { return graphicTags.contains(tag); }
	public static boolean isSmartShapeTag(String tag) { return smartShapeTags.contains(tag); }
	public static boolean isTextTag(String tag) { return textTags.contains(tag); }
	private String[] directionTypes = null;
	private NodeList children = null;
	public void analyze()
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			if (direction == null)
			{
				directionTypes = new String[0];
				children = null;
			}
			else
			{
				// Matches descendants at any depth, in document order, not only direct children.
				children = direction.getElementsByTagName(strings[5]);
				int n = children.getLength();
				directionTypes = new String[n];
				// Reset so that a repeated analyze() does not add to earlier totals.
				smartShapeCount = 0;
				textCount = 0;
				shapeCount = 0;
				graphicCount = 0;
				for (int i=0; i<n; ++i)
				{
					Element e = (Element)children.item(i);
					Element child = DomTools.getFirstChild(e);
					if (child == null)
					{
						// no child element: record an empty type
						directionTypes[i] = "";
					}
					else
					{
						String childName = child.getTagName();
						// Every tag is recorded even if it matches no category, so with three
						// children of which one is unknown, getTypeCount() gives 3 while the four
						// counts sum to 2.
						directionTypes[i] = childName;
						// each type is counted in exactly one category
						if (childName.equals(strings[0]))
						{
							String shapeType = child.getAttribute(strings[3]);
							// getAttribute returns an empty string for a missing attribute, which
							// counts as text; the strings[4] value also counts as text before
							// FIN_2K2.
							if (shapeType.equals(strings[4]) && version.GE(Version.FIN_2K2))
							{
								++smartShapeCount;
							}
							else
							{
								++textCount;
							}
						}
						else if (childName.equals(strings[2]))
						{
							// Counts as a shape if it has a strings[1] sub-element, otherwise as
							// text.
							if (DomTools.getFirstChild(child, strings[1]) != null)
							{
								++shapeCount;
								if (alwaysFalse)
								{
									++textCount;
								}
							}
							else
							{
								++textCount;
							}
						}
						else if (textTags.contains(childName))
						{
							++textCount;
						}
						else if (smartShapeTags.contains(childName))
						{
							++smartShapeCount;
						}
						else if (graphicTags.contains(childName))
						{
							++graphicCount;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A nested DoletRuntimeException keeps its own source instead of strings[6].
			throw new DoletRuntimeException(ex, strings[6]);
		}
	}
	
	// Undoes the extra XOR applied to one-character strings.
	private static char[] prepare(String s)
	{
		char[] a = s.toCharArray();
		for (;;)
		{
			int length = a.length;
			if (length < 2)
			{
				// Empty input returns the empty array, and strings longer than one char pass
				// through unchanged.
				if (length == 0) break;
				a[0] ^= 0x27;
			}
			break;
		}
		return a;
	}
	
	// Reverses the XOR encoding of the string table.
	private static String decode(char[] s)
	{
		for (int i=0, length=s.length; i<length; ++i)
			s[i] ^= ((i%5) == 0) ? 0x50 : (((i%5) == 1) ? 0x1a : (((i%5) == 2) ? 0x31 : (((i%5) == 3) ? 0x3e : 0x27)));
		return new String(s).intern();
	}
}
