/*
 * Turns one character of a notation font into DOM elements. A factory looks up a font, reads the
 * character's name and parent category at an index, and createXml builds the output: it branches
 * first on the parent, then on prefixes of the name. The result is a main element, an optional
 * sibling element2, and a wrapper xmlParent that holds both; callers read them through the getters
 * once the factory returns. Static tables filled at class load supply element names, texts and the
 * accepted beat units. Every method wraps any exception in DoletRuntimeException, with a message
 * taken from the strings table.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.fonttools.TextFont;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class MusicChar
{	
	/**
	 * Maps a character name to the element name used for its metronome direction; filled only in
	 * the static block and read by createMetronomeCharDirection.
	 */
	private static final StringStringHashMap metronomeDirectionNames = new StringStringHashMap();
	/**
	 * Maps the same character names to the text placed inside that element;
	 * createMetronomeCharDirection drops a character whose text here is empty.
	 */
	private static final StringStringHashMap metronomeDirectionTexts = new StringStringHashMap();
	
	/**
	 * Names that createBeatUnit accepts, after it strips its optional suffix; names not added here
	 * make it return null.
	 */
	private static final StringHashSet metronomeBeatUnits  = new StringHashSet();
	
	// Encoded string table, decoded once when the class is loaded
	private static final String[] strings = {
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
	};
	/**
	 * Runs once at class load, after the strings array above is filled, because static
	 * initializers run in the order they appear. Each character gets a pair of puts under the same
	 * key, so the name and text tables stay in step; some also get a beat-unit entry. Every entry
	 * is added before the three lock() calls at the end, so new entries belong above them.
	 */
	static
	{
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		// The text for this key is a single non-breaking space (U+00A0), not an empty string, so
		// createMetronomeCharDirection still builds an element for it.
		metronomeDirectionTexts.put(decodeString(decodeChars("")), Character.toString('\u00a0'));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		// Empty text makes createMetronomeCharDirection return null for this character, so no
		// metronome element is produced even though a name is mapped.
		metronomeDirectionTexts.put(decodeString(decodeChars("")), "");
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), "");
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		metronomeBeatUnits.add(decodeString(decodeChars("")));
		
		// The same table entry serves as the key in all three tables here, and createMordent also
		// uses it as an attribute name.
		metronomeDirectionNames.put(strings[111], strings[92]);
		metronomeDirectionTexts.put(strings[111], decodeString(decodeChars("")));
		metronomeBeatUnits.add(strings[111]);
		
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		metronomeDirectionNames.put("", strings[64]);
		metronomeDirectionTexts.put("", "");
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), "");
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), "");
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[92]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		
		metronomeDirectionNames.put(decodeString(decodeChars("")), strings[64]);
		metronomeDirectionTexts.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		
		// Called only after the last put above.
		metronomeDirectionNames.lock();
		metronomeDirectionTexts.lock();
		
		metronomeBeatUnits.lock();
	}
	
	/**
	 * Passed in by each factory; the methods shown never read it.
	 */
	private final Pdk fx;
	
	/**
	 * Wrapper built by createXml that holds element and, when present, element2; stays null when
	 * no element was built or the parent is empty.
	 */
	private Element xmlParent = null;
	
	/**
	 * Main element built by createXml; null when the name is empty, the parent is ignored, or no
	 * branch matched.
	 */
	private Element element = null;
	
	/**
	 * Optional second element, appended after element inside xmlParent; only the two shape
	 * branches of createXml set it.
	 */
	private Element element2 = null;
	
	/**
	 * Category of the character as reported by the font; createXml branches on it first.
	 */
	private String parent = "";
	
	/**
	 * Character name as reported by the font; createXml branches on its prefixes and often uses
	 * its tail as text or as an element name.
	 */
	private String name = "";
	
//======== accessors ===============================================================  
	/**
	 * Gets the field xmlParent
	 *
	 * @return xmlParent; null if no parent element was created
	 */
	public Element getXmlParent()
	{
		return this.xmlParent;
	}
	/**
	 * Suffixes that endingTipDirection checks in array order. The first match wins, so a suffix
	 * listed earlier takes precedence over a longer one that ends with it.
	 */
	private static final String[] tipDirections = {strings[98], strings[74],
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	
	/**
	 * Suffixes that endingArrowStyle checks in array order; as with tipDirections, the first match
	 * wins.
	 */
	private static final String[] arrowStyles = { strings[84], decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	
	
//======== instance initialization  ===============================================================  
	private MusicChar(Pdk fx)
	{
		this.fx = fx;
	}
	
	/**
	 * Gets the field parent
	 *
	 * @return parent
	 */
	public String getParent()
	{
		return this.parent;
	}
	
	/**
	 * Gets the field name
	 *
	 * @return name
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Gets the field element
	 *
	 * @return element
	 */
	public Element getElement()
	{
		return this.element;
	}
	
	/**
	 * Gets the field element2
	 *
	 * @return element2
	 */
	public Element getElement2()
	{
		return this.element2;
	}
	
	/**
	 * Builds a text element whose name comes from metronomeDirectionNames and whose text comes
	 * from metronomeDirectionTexts, both keyed by this.name.
	 */
	private Element createMetronomeCharDirection(final Document dom)
	{
		try
		{
			final String displayName = metronomeDirectionNames.get(this.name);
			
			final String displayText = metronomeDirectionTexts.get(this.name);
			
			// An empty name or text means the character has no metronome form, so null is returned
			// and createXml builds no wrapper. If get returns null for an unmapped name, length()
			// throws and the catch below wraps the error.
			if ((displayName.length() <= 0) || (displayText.length() <= 0))
			{
				return null;
			}
			
			// The final true argument is passed through to DomTools.createTextElement.
			return DomTools.createTextElement(dom, displayName, displayText, true);
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[118]);}
	}
	
	/**
	 * Returns the first entry of arrowStyles that the name ends with, or an empty string when none
	 * matches; the callers treat the empty result as "no style".
	 */
	private String endingArrowStyle(final String name)
	{
		try
		{
			for (String arrow : arrowStyles)
			{
				if (name.endsWith(arrow)) return arrow;
			}
			
			return "";
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[114]);}		
	}
	
	/**
	 * Splits the name into a first word and the rest. It strips any trailing arrow style, then
	 * writes the rest either as one child element or as a shape child plus a style child. It
	 * returns null unless the first word is table entry 24.
	 */
	private Element createArrowTechnical(Document dom)
	{
		try
		{
			// Created before the name is checked, so a rejected name still creates this node, but
			// the node is never attached.
			final Element arrowTechnical = dom.createElement(strings[24]);
			
			// Limit 2 keeps any further spaces inside the second part, so a shape made of several
			// words stays whole.
			final String nameComponents[] = this.name.split(" ", 2);
			
			if ((nameComponents.length < 2) || !nameComponents[0].equals(strings[24]))
			{
				return null;
			}
			
			String shape = nameComponents[1];
			
			final String endingArrowStyle = endingArrowStyle(shape);
			
			if (endingArrowStyle.length() > 0)
			{
				// Removes the style and the one separating character before it. For example, a
				// 12-character shape ending in a 4-character style keeps its first 12 - (4 + 1) =
				// 7 characters.
				shape = shape.substring(0, shape.length() - (endingArrowStyle.length() + 1));
			}
			
			if (shape.startsWith(strings[26]))
			{
				// Keeps the text from position 9 onward. In this branch the arrow style found
				// above is not written out; only the remaining text goes into the table-entry-23
				// child.
				shape = shape.substring(9);
				
				arrowTechnical.appendChild(DomTools.createTextElement(dom, strings[23], shape));
				
				return arrowTechnical;
			}
			
			arrowTechnical.appendChild(DomTools.createTextElement(dom, strings[25], shape));
			
			if (endingArrowStyle.length() > 0)
			{
				// The style child is added only when a suffix matched, so a plain shape gives a
				// single child.
				arrowTechnical.appendChild(DomTools.createTextElement(dom, strings[22], endingArrowStyle));
			}
			
			return arrowTechnical;
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[21]);}		
	}
	
	/**
	 * Works like endingArrowStyle but uses tipDirections; the percussion branches use it to split
	 * off a trailing tip direction.
	 */
	private String endingTipDirection(final String name)
	{
		try
		{
			for (String direction : tipDirections)
			{
				if (name.endsWith(direction)) return direction;
			}
			
			return "";
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[1]);}		
	}
	
	/**
	 * Picks the element name by whether the name starts with table entry 81. It then adds up to
	 * three attributes, each found by a substring search anywhere in the name.
	 */
	private Element createMordent(final Document dom)
	{
		try
		{
			final Element mordent;
			if (this.name.startsWith(strings[81]))
			{
				mordent = dom.createElement(strings[81]);
			}
			else
			{
				mordent = dom.createElement(strings[73]);
			}
			
			// A plain contains test, so a match anywhere in the name sets this attribute to table
			// entry 80.
			if (this.name.contains(strings[111]))
			{
				mordent.setAttribute(strings[111], strings[80]);
			}
			
			final int shapeIndex = this.name.indexOf(strings[109]);
			
			if (shapeIndex >= 0)
			{
				// Skips 9 characters from where the marker starts and looks only at the text that
				// follows. Only the two values tested below set the attribute; any other text
				// leaves it unset.
				String shape = this.name.substring(shapeIndex + 9);
				
				if (shape.startsWith(strings[108]))
				{
					mordent.setAttribute(strings[112], strings[108]);
				}
				else if (shape.startsWith(strings[110]))
				{
					mordent.setAttribute(strings[112], strings[110]);
				}
			}
			
			final int lengthIndex = this.name.indexOf(strings[113]);
			
			if (lengthIndex >= 0)
			{
				// Same scheme as the shape check, with a 10-character skip; the value sets the
				// attribute named by table entry 106.
				String length = this.name.substring(lengthIndex + 10);
				
				if (length.startsWith(strings[108]))
				{
					mordent.setAttribute(strings[106], strings[108]);
				}
				else if (length.startsWith(strings[110]))
				{
					mordent.setAttribute(strings[106], strings[110]);
				}
			}
			return mordent;
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[107]);}
	}

	
	/**
	 * Uses the name's first word as the element name. createXml calls this only from its branch
	 * for names containing a space, so indexOf never returns -1 here; without a space, substring
	 * would throw.
	 */
	private Element createTurn(final Document dom)
	{
		try
		{
			// The first word must be a valid XML name; otherwise createElement throws and the
			// catch wraps the error.
			final Element turn = dom.createElement(this.name.substring(0, this.name.indexOf(" ")));
			
			if (this.name.contains(strings[105]))
			{
				turn.setAttribute(strings[105], strings[80]);
			}
			
			return turn;
		}
		catch(Exception e)
		{throw new DoletRuntimeException(e,strings[104]);}		
	}
	
	/**
	 * Builds a wrapper named by table entry 9 with one child. That child is a lone fixed element,
	 * a compound type/value pair, a text element, or a text element named by the first word with
	 * the rest of the name as its text.
	 */
	private Element createPercussionDirection(final Document dom)
	{
		try
		{
			final Element percussionDirection = dom.createElement(strings[9]);
			
			final String nameComponents[] = this.name.split(" ", 2);
			
			if (nameComponents.length < 1)
			{
				return null;
			}
			
			// A one-word name is accepted only when it equals table entry 17; it then becomes an
			// empty child element named by that word.
			if (nameComponents.length == 1)
			{
				if (nameComponents[0].equals(strings[17]))
				{
					percussionDirection.appendChild(dom.createElement(nameComponents[0]));
					
					return percussionDirection;
				}
				else
				{
					return null;
				}
			}
			// Compound form: a trailing tip direction is stripped off, then the rest is matched
			// against five prefixes in order. Each prefix fixes a type and the offset where the
			// value text starts (10, 8, 5, 10 or 17).
			if (nameComponents[0].equals(strings[2]))
			{
				final Element compound = dom.createElement(strings[2]);
				
				Element typeElement = null;
				
				Element valueElement = null;
				
				String shape = nameComponents[1];
				
				final String endingTipDirection = endingTipDirection(shape);
				
				if (endingTipDirection.length() > 0)
				{
					shape = shape.substring(0, shape.length() - (endingTipDirection.length() + 1));
				}
				
				// The first prefix that matches wins, so a prefix that begins with an earlier one
				// in this chain is never reached.
				if (shape.startsWith(strings[8]))
				{
					typeElement = DomTools.createTextElement(dom, strings[10], strings[4]);
					
					valueElement = DomTools.createTextElement(dom, strings[3], shape.substring(10));
				}
				else if (shape.startsWith(strings[7]))
				{
					typeElement = DomTools.createTextElement(dom, strings[10], strings[17]);
					
					valueElement = DomTools.createTextElement(dom, strings[3], shape.substring(8));
				}
				else if (shape.startsWith(strings[5]))
				{
					typeElement = DomTools.createTextElement(dom, strings[10], strings[11]);
					
					valueElement = DomTools.createTextElement(dom, strings[3], shape.substring(5));
				}
				else if (shape.startsWith(strings[15]))
				{
					typeElement = DomTools.createTextElement(dom, strings[10], strings[16]);
					
					valueElement = DomTools.createTextElement(dom, strings[3], shape.substring(10));
				}
				else if (shape.startsWith(strings[12]))
				{
					typeElement = DomTools.createTextElement(dom, strings[10], strings[14]);
					
					valueElement = DomTools.createTextElement(dom, strings[3], shape.substring(17));
				}
				// No prefix matched, so the compound form is rejected as a whole and the caller
				// gets null.
				if ((typeElement == null) || (valueElement == null))
				{
					return null;
				}
				
				compound.appendChild(typeElement);
				
				compound.appendChild(valueElement);
				
				if (endingTipDirection.length() > 0)
				{
					// The tip direction becomes an attribute of the compound element, not of the
					// type or value children.
					compound.setAttribute(strings[18], endingTipDirection);
				}
				
				percussionDirection.appendChild(compound);
				
				return percussionDirection;
			}
			
			if (nameComponents[0].equals(strings[13]))
			{
				// Same stripping as the compound form, but the whole remaining shape becomes the
				// text of a single element.
				String shape = nameComponents[1];
				
				final String endingTipDirection = endingTipDirection(shape);
				
				if (endingTipDirection.length() > 0)
				{
					shape = shape.substring(0, shape.length() - (endingTipDirection.length() + 1));
				}
				
				final Element textElement = DomTools.createTextElement(dom, strings[13], shape);
				
				if (endingTipDirection.length() > 0)
				{
					textElement.setAttribute(strings[18], endingTipDirection);
				}
				
				percussionDirection.appendChild(textElement);
			}
			else
			{
				// Any other first word is used directly as the element name, so it must be a valid
				// XML name.
				percussionDirection.appendChild(DomTools.createTextElement(dom, nameComponents[0], nameComponents[1]));
			}
			
			return percussionDirection;
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[6]);	}
	}
	
	/**
	 * Needs at least three space-separated parts. The first part, the prefix that chose this
	 * method, is dropped; the second and third become attribute values.
	 */
	private Element createPrincipalVoice(final Document dom)
	{
		try
		{
			// Limit 3 keeps any further spaces inside the third part, so that attribute can hold
			// several words.
			final String nameComponents[] = this.name.split(" ", 3);
			
			if (nameComponents.length < 3)
			{
				return null;
			}
			
			final Element principalVoice = dom.createElement(strings[117]);
			
			principalVoice.setAttribute(strings[52], nameComponents[1]);
			
			principalVoice.setAttribute(strings[116], nameComponents[2]);
			
			return principalVoice;
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[115]);	}		
	}
	
	/**
	 * Creates the xml.
	 *
	 * @param dom
	 *            the dom
	 */
	private void createXml(final Document dom)
	{
		try
		{
			element = null;
			
			element2 = null;

			xmlParent = null;
			
			// An empty name ends the call with all outputs null, which is also what a factory
			// gives when its font was not found.
			if (this.name.length() == 0)
			{
				return;
			}
			
			// For these four parents the element takes the parent's name and holds the character
			// name as text.
			if (parent.equals(strings[92])
					|| parent.equals(strings[85])
					|| parent.equals(strings[40])
					|| parent.equals(strings[56])
					)
			{
				element = DomTools.createTextElement(dom, parent, name);
			}
			else if (parent.equals(strings[71]))
			{
				element = createMetronomeCharDirection(dom);
			}
			else if (parent.equals(strings[90]))
			{
				element = DomTools.createTextElement(dom, strings[90], name);
			}
			else if (parent.equals(strings[9]))
			{
				element = createPercussionDirection(dom);
			}			
			else if (parent.equals(strings[63]) || parent.length() == 0)
			{
				element = null;
			}
			else if (name.contains(" "))
			{
				if (name.startsWith(strings[66]))
				{
					element = DomTools.createTextElement(dom, strings[28], name.substring(10));
				}
				else if (name.startsWith(strings[41]))
				{
					String text = "";
					
					// Both searches need the match to start after position 7, so a match within
					// the first eight characters is ignored.
					if (this.name.indexOf(strings[38]) > 7)
					{
						text = strings[38];
					}
					else if (this.name.indexOf(strings[45]) > 7)
					{
						text = strings[45];
					}
					
					if (text.length() > 0)
					{
						element = DomTools.createTextElement(dom, strings[49], text);
					}
					else
					{
						element = dom.createElement(strings[49]);
					}
					
					if (this.name.indexOf(strings[93]) > 7)
					{
						element.setAttribute(strings[52], strings[93]);
					}
					else if (this.name.indexOf(strings[70]) > 7)
					{
						element.setAttribute(strings[52], strings[70]);
					}
					else
					{
						// With neither marker found after position 7, the attribute takes the
						// whole tail of the name from position 8.
						element.setAttribute(strings[52], name.substring(8));
					}
				}
				else if (name.startsWith(strings[51]))
				{						
					element = dom.createElement(strings[89]);
					
					element.setAttribute(strings[52], name.substring(6));
					
					element.setAttribute(strings[65], strings[46]);
				}
				else if (name.startsWith(strings[30]))
				{
					element = dom.createElement(strings[95]);
					
					element.setAttribute(strings[52], name.substring(12));
				}
				else if (name.startsWith(strings[62]))
				{
					element= createPrincipalVoice(dom);
				}
				else if (name.startsWith(strings[36]))
				{
					element = DomTools.createTextElement(dom, strings[54], name.substring(8));
					
					element.setAttribute(strings[52], strings[84]);
				}
				else if (name.startsWith(strings[57]))
				{
					element = DomTools.createTextElement(dom, strings[94], name.substring(6));
				}
				else if (name.startsWith(strings[32]))
				{
					element = DomTools.createTextElement(dom, strings[79], name.substring(7));
				}
				else if (name.startsWith(strings[88]))
				{
					element = DomTools.createTextElement(dom, strings[96], name.substring(9));
				}
				else if (name.startsWith(strings[35]))
				{
					element = createArrowTechnical(dom);
				}
				else if (name.startsWith(strings[39]))
				{
					// Only the two sub-prefixes tested below build an element; a name under table
					// entry 39 that matches neither leaves element null. The shape tail is used
					// only when the name is longer than the fixed offset.
					String shape = "";
					
					if (name.startsWith(strings[69]))
					{
						element = dom.createElement(strings[31]);
						
						element.setAttribute(strings[52], strings[74]);
						if(name.length()>19)
						{
							shape =name.substring(19);
						}				
					}
					else if (name.startsWith(strings[72]))
					{
						element = dom.createElement(strings[31]);
						
						element.setAttribute(strings[52], strings[98]);
						if(name.length()>17)
						{
							shape =name.substring(17);
						}				
					}
					if (shape.length() > 0)
					{
						// The shape tail becomes the name of a second element, so it must be a
						// valid XML name; it is added later as a sibling of element.
						element2=dom.createElement(shape);
					}
				}								
				else if (name.startsWith(strings[44]))
				{
					element = dom.createElement(strings[48]);
					
					// Second element named by the tail from position 7; for names under this
					// prefix both elements are always built.
					element2 = dom.createElement(name.substring(7));
				}
				else if (name.startsWith(strings[68]))
				{
					element = dom.createElement(strings[59]);
					
					// The attribute is added only when there is text after position 11; a name of
					// exactly 11 characters gives a bare element.
					if (name.length() > 11)
					{
						element.setAttribute(strings[55], name.substring(11));
					}
				}
				else if ((name.startsWith(strings[81])) || (name.startsWith(strings[73])))
				{
					element=createMordent(dom); 
				}	
				else if ((name.startsWith(strings[43])) || (name.startsWith(strings[61])) || (name.startsWith(strings[78])) || (name.startsWith(strings[29])))
				{
					element=createTurn(dom);
				}
				else if ((name.startsWith(strings[60])) || (name.startsWith(strings[77])) || (name.startsWith(strings[91])) || (name.startsWith(strings[76])))
				{
					// Named by the first word, as in createTurn. Each of the two else-if chains
					// sets at most one value for its attribute, and the first marker found in the
					// name wins.
					element = dom.createElement(name.substring(0, name.indexOf(" ")));	
					if (name.contains(strings[53]))
					{
						element.setAttribute(strings[87],strings[53]);
					}
					else if (name.contains(strings[42]))
					{
						element.setAttribute(strings[87],strings[42]);
					}
					else if (name.contains(strings[97]))
					{
						element.setAttribute(strings[87],strings[97]);
					}
					else if (name.contains(strings[82]))
					{
						element.setAttribute(strings[87],strings[82]);
					}
					
					if (name.contains(strings[86]))
					{
						element.setAttribute(strings[58],strings[86]);
					}
					else if (name.contains(strings[67]))
					{
						element.setAttribute(strings[58],strings[67]);
					}
				}
				else if (name.startsWith(strings[47]))
				{
					element = DomTools.createTextElement(dom, strings[64], name.substring(6));
				}
			}
			else
			{
				// A name with no space is itself the element name, so it must be a valid XML name
				// or createElement throws and the catch wraps the error.
				element = dom.createElement(name);
				
				if (name.equals(strings[34]))
				{
					element.setAttribute(strings[83], strings[80]);
				}
				else if (name.equals(strings[37]))
				{
					element.setAttribute(strings[52], strings[27]);
				}
			}
			
			// Wrapping happens only when an element exists. The branches above never leave the
			// parent empty with a non-null element, so the length test only guards against a
			// future change.
			if ((element != null) && (parent.length() > 0))
			{
				// Two parents share the wrapper from table entry 50, and three share the one from
				// table entry 75; any other parent becomes its own wrapper element.
				if (parent.equals(strings[90]) || parent.equals(strings[85]))
				{
					xmlParent = dom.createElement(strings[50]);
				}
				else
					if (parent.equals(strings[92]) || parent.equals(strings[71]) || parent.equals(strings[9]))
				{
					xmlParent = dom.createElement(strings[75]);
				}
				else
				{
					xmlParent = dom.createElement(parent);
				}
				
				xmlParent.appendChild(element);
				
				// element2 is appended after element, so the order of children is always the main
				// element first.
				if (element2 != null)
				{
					xmlParent.appendChild(element2);
				}
			}
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[33]);	}
	}
	
	/**
	 * Creates the from font.
	 *
	 * @param font
	 *           the font
	 * @param version
	 *            the version
	 * @param index
	 *           the index of the music char within the font
	 * @param dom
	 *           the dom
	 */
	private void createFromFont(final FinaleFont font,
										 final Document dom, 
				 						    final int index,
				 						 final Version version)
	{
		try
		{
			if (font != null)
			{
				this.name = font.getName(index);
				
				this.parent = font.getParent(index);
				
				// Must run after name and parent are set, because createXml reads both.
				createXml(dom);
			}
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[100]);	}
	}
	
	/**
	 * Creates the beat unit.
	 *
	 * @param dom
	 *           the dom
	 * @param symbolName
	 *           the symbol's name
	 * @return the element
	 */
	public static Element	createBeatUnit(final Document	dom,
											final String 	symbolName)
	{
		try
		{
			String displayName = symbolName;
			
			if (symbolName.endsWith(strings[103]))
			{
				// Drops the last 12 characters. For example, a 20-character name matching the
				// suffix gives an 8-character name to look up.
				displayName = symbolName.substring(0, symbolName.length() - 12);
			}
			
			if (!metronomeBeatUnits.contains(displayName))
			{
				return null;
			}
			
			return DomTools.createTextElement(dom, strings[101], displayName);
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[102]);	}
	}
	
	/**
	 * Creates the music char.
	 *
	 * @param dom
	 *           the dom
	 * @param index
	 *           the index within the font
	 * @param version
	 *            the version
	 * @param fontName
	 *           the font name
	 * @return the music char
	 */
	public static MusicChar create(final Pdk  fx,
						final Document  dom,
								final int index,
								  final String fontName,
								 final Version version)
	{
		try
		{
			// A new instance each time; the caller owns it and reads the results through the
			// getters.
			final MusicChar musicChar = new MusicChar(fx);
			
			musicChar.createFromFont(FinaleFont.findFont(fx, fontName, false, true), dom, index, version);
			
			return musicChar;
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[99]);	}
	}
	
	/**
	 * Creates the music char from music.
	 *
	 * @param dom
	 *           the dom
	 * @param index
	 *           the index within the music font
	 * @param version
	 *            the version
	 * @param fontName
	 *           the font name
	 * @return the music char
	 */
	public static MusicChar	createFromMusic(final Pdk  fx,
									  		final Document  dom,
											final int index,
										      final String fontName,
										     final Version version)
	{
		try
		{
			final MusicChar musicChar = new MusicChar(fx);
			
			musicChar.createFromFont(MusicFont.getFont(fx, fontName), dom, index, version);
			
			return musicChar;
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[20]);	}
	}
	
	/**
	 * Creates the music char from music text.
	 *
	 * @param dom
	 *           the dom
	 * @param index
	 *           the index within the music text font
	 * @param version
	 *            the version
	 * @param fontName
	 *           the font name
	 * @return the music char
	 */
	public static MusicChar	createFromMusicText(final Pdk  fx,
									  		final Document  dom,
											final int index,
										      final String fontName,
										     final Version version)
	{
		try
		{
			final MusicChar musicChar = new MusicChar(fx);
			
			musicChar.createFromFont(MusicTextFont.getFont(fx, fontName), dom, index, version);
			
			return musicChar;
		}
		catch(Exception e)
		{	throw	new DoletRuntimeException(e,strings[19]);	}
	}

	/**
	 * Creates the music char from text.
	 *
	 * @param dom
	 *           the dom
	 * @param index
	 *           the index within the text font
	 * @param version
	 *            the version
	 * @param fontName
	 *           the font name
	 * @return the music char
	 */
	public static MusicChar	createFromText(final Pdk  fx,
										  		final Document  dom,
												final int index,
											      final String fontName,
											     final Version version)
		{
			try
			{
				final MusicChar musicChar = new MusicChar(fx);
				
				musicChar.createFromFont(TextFont.getFont(fx, fontName), dom, index, version);
				
				return musicChar;
			}
			catch(Exception e)
			{	throw	new DoletRuntimeException(e,strings[0]);	}
		}
	
	// First decoding stage: single-character strings get their character masked
	final private static char [] decodeChars(String s)
	{
		// toCharArray gives a fresh array, so the masking here and in decodeString never changes
		// the argument string.
		final char [] chars = s.toCharArray();
		
		// Input longer or shorter than one character is returned as is and masked only by
		// decodeString.
		if ( chars.length != 1 )
		{
			return chars;
		}
		
		// XOR with 0x5c. Since decodeString then XORs position 0 with 0x0d, a one-character input
		// ends up masked with 0x5c ^ 0x0d = 0x51 in all.
		chars[0] = (char)(chars[0] ^ 0x5c );
		
		return chars ;
	}
	// Second decoding stage: every character is masked with a key cycling over five values
	final private static String decodeString (char [] chars)
	{
		for (int index = 0, count = chars.length; index < count; ++index)
		{
			// The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2, so
			// that character is XORed with 0x31; index 9 falls to the default case and uses 0x5c.
			switch (index % 5)
			{
			case 0:  chars[index] = (char)(chars[index] ^  0x0d); break;
			case 1:  chars[index] = (char)(chars[index] ^  0x04); break;
			case 2:  chars[index] = (char)(chars[index] ^  0x31); break;
			case 3:  chars[index] = (char)(chars[index] ^  0x4e); break;
			default: chars[index] = (char)(chars[index] ^  0x5c); break;
			}
		}
		// intern() returns the single shared instance for equal contents, so equal entries built
		// here share one String object.
		return new String(chars).intern();//save space by internalization
	}
}
