/*
 * Converts noteheads in both directions between MusicXML DOM elements and integer notehead values
 * that a FinaleFont resolves. createFinale and createFinaleText build a lookup string from an
 * element, or from its children, and ask the font for a value. When the element is null, they fall
 * back to getNormalNotehead, which picks a value from the duration. createXml goes the other way:
 * it asks the font for a name and fill for a display shape, then builds an element or returns
 * null. Every string constant comes from strs, and each method wraps any failure in
 * DoletRuntimeException.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Handles all the noteheads conversions between Finale and MusicXML
 *
 */
final class Notehead
{
	/**
	 * Holds the tag names, attribute names, values and error messages used throughout the class,
	 * all picked by index, so reordering entries changes every method's meaning.
	 */
	static private final String[] strs = {
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars(""))};

	/**
	 * Filled once in the static block and then locked; isOpenNotehead only reads it.
	 */
	static private final StringHashSet openNoteheadTypes = new StringHashSet();
	static
	{
		openNoteheadTypes.add(decodeString(decodeChars("")));
		openNoteheadTypes.add(decodeString(decodeChars("")));
		openNoteheadTypes.add(decodeString(decodeChars("")));
		openNoteheadTypes.add(decodeString(decodeChars("")));
		openNoteheadTypes.lock();
	}

	/**
	 * Only static members exist, so instances are blocked.
	 */
	private Notehead()
	{}

	static public int getNormalNotehead(int edus)
	{
		// Each test checks only an upper bound, so the order matters: edus below HALF gives
		// CLOSED, from HALF to just below WHOLE gives HALF, and anything at or past BREVE gives
		// DWHOLE.
		if (edus < Duration.Type.HALF)
			return Normal.CLOSED;
		else if (edus < Duration.Type.WHOLE)
			return Normal.HALF;
		else if (edus < Duration.Type.BREVE)
			return Normal.WHOLE;
		else
			return Normal.DWHOLE;		
	}
			
	static public int createFinale(Pdk fin, Element noteheadE, String fontName, int edus)
	{
		try
		{
			if (noteheadE == null)
				return getNormalNotehead(edus);
			
			String typeS = DomTools.getText(noteheadE).trim();
			String filledS = noteheadE.getAttribute(strs[10]);
			
			String parenthesesS = noteheadE.getAttribute(strs[1]);
			
			// durations below a half note are filled unless the attribute says otherwise
			boolean filled = edus < Duration.Type.HALF;
			
			// A missing attribute reads as an empty string, and a value other than strs[7] or
			// strs[9] leaves the duration default in place.
			if (filledS.length() > 0)
			{
				if (filledS.equals(strs[7]))
					filled = true;
				else if (filledS.equals(strs[9]))
					filled = false;
			}
			
			String fontS = typeS;
			
			// Appending strs[13] changes the font lookup key; createXml strips this suffix again
			// to restore the parentheses attribute.
			if (parenthesesS.equals(strs[7]))
				fontS += strs[13];
			
			FinaleFont font = FinaleFont.findFont(fin, fontName, false, true);

			return font.getNotehead(fontS, filled);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[14]);
		}
	}

	static public int createFinaleText(Pdk fin, Element auxNF, String fontName, int edus)
	{
		try
		{	
			if (auxNF == null)
				return getNormalNotehead(edus);
			
			NodeList textL = auxNF.getChildNodes();
			
			// Starts with the strs[5] prefix that createXml recognises before taking the text
			// after five characters.
			StringBuffer fontCharS = new StringBuffer(strs[5]);
			
			int len = textL.getLength();
			for (int i = 0; i < len; ++i)
			{
				Node textN = textL.item(i);
				if (textN.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element textE = (Element) textN;
				// Non-element children are skipped; two accidental values map to 'b' and '#', and
				// other text is appended unchanged.
				if (textE.getTagName().equals(strs[4]))
				{
					String accidS = DomTools.getText(textE);					
					if (accidS.equals(strs[11]))
						fontCharS.append('b');
					else if (accidS.equals(strs[0]))
						fontCharS.append('#');
					else
						fontCharS.append(accidS);
				}
				else
					fontCharS.append(DomTools.getText(textE));
			}
			
			String fontS = fontCharS.toString();
			
			FinaleFont font = FinaleFont.findFont(fin, fontName, false, true);

	        // Unlike createFinale, fill here comes from duration alone.
	        return font.getNotehead(fontS, edus < Duration.Type.HALF);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[16]);
		}
	}

	static public Element createXml(Pdk fin, Document doc, int displayShape, String fontName, short edus, boolean hideNotes)
	{
		try
		{
			boolean parentheses = false;
			
			FinaleFont font = FinaleFont.findFont(fin, fontName, false, true);
			
			String fontS = font.getNoteheadName(displayShape);
			String filled = font.getNoteheadFilled(displayShape);
			
			if (fontS.endsWith(strs[13]))
			{
				parentheses = true;
				fontS = fontS.substring(0, fontS.length() - 6);
			}
			
			// If the font's fill matches what createFinale would infer from the duration, fontS is
			// cleared so no element is written, for example strs[9] with edus at HALF or longer.
			if (fontS.equals(strs[3]) && hideNotes == false)
			{
				if (filled.equals(strs[9]) && edus >= Duration.Type.HALF)
					fontS = "";
				else if (filled.equals(strs[7]) && edus < Duration.Type.HALF)
					fontS = "";
			}
			
			if (fontS.length() <= 0)
				return null;
			
			Element noteheadE = null;
			
			// The reverse of createFinaleText: the text after the prefix becomes a strs[6] element
			// holding a character child and an accidental child.
			if (fontS.startsWith(strs[5]))
			{
				String charS = fontS.substring(5);
				if (charS.length() > 0)
				{
					// use the auxNF tag
					String accidS = "";
					if (charS.endsWith(""))
					{
						accidS = strs[11];
						charS = charS.substring(0, charS.length() - 1);
					}
					else if (charS.endsWith(""))
					{
						accidS = strs[0];
						charS = charS.substring(0, charS.length() - 1);
					}
					
					noteheadE = doc.createElement(strs[6]);
					if (charS.length() > 0)
						noteheadE.appendChild(DomTools.createTextElement(doc, strs[2], charS));
					if (accidS.length() > 0)
						noteheadE.appendChild(DomTools.createTextElement(doc, strs[4], accidS));
				}
			}
			else
			{
				// Otherwise the name becomes the element text, with the fill and parentheses
				// carried as attributes.
				noteheadE = DomTools.createTextElement(doc, strs[8], fontS);
				if (filled.length() > 0)
					noteheadE.setAttribute(strs[10], filled);
				if (parentheses)
					noteheadE.setAttribute(strs[1], strs[7]);
			}
			
			return noteheadE;
			
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[12]);
		}
	}
	
	static public boolean isOpenNotehead(Element noteheadE)
	{
		try
		{
			String text = DomTools.getText(noteheadE).trim();
			return openNoteheadTypes.contains(text);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[15]);
		}
	}

	/**
	 * Only one-character strings get an extra XOR with 'g' before decodeString.
	 */
	static private char[] decodeChars(String str)
	{
		char[] c = str.toCharArray();
		// single-character strings get an extra mask
		if (c.length == 1)
			c[0] ^= 'g';
		return c;
	}
	static private String decodeString(char[] c)
	{
		// Each char is XORed in place with a key chosen by its position modulo 5, and the result
		// is interned.
		for (int i = 0; i < c.length; ++i)
		{
			int k = 0;
			switch (i % 5)
			{
				case 0:
					k = (int)'\u0019';
					break;
				case 1:
					k = (int)'Q';
					break;
				case 2:
					k = (int)'\u007f';
					break;
				case 3:
					k = (int)'g';
					break;
				default:
					k = (int)'g';
					break;
			}
			c[i] ^= k;
		}
		return new String(c).intern();
	}

	/**
	 * Values returned by getNormalNotehead; OPEN and HALF share 250.
	 */
	interface Normal
	{
		static public final int CLOSED	= 207;
		static public final int OPEN	= 250;
		static public final int HALF	= 250;
		static public final int WHOLE	= 119;
		static public final int DWHOLE	=  87;
	}



}
