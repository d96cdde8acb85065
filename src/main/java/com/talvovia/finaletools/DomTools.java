/*
 * Static helpers that build and read a W3C DOM tree. They create elements that hold text, read
 * element text and attributes as numbers with fallbacks, find children, descendants and siblings
 * by tag, attribute or text, insert elements at chosen positions, and write position, font and
 * alignment attributes. Tag names, attribute names and exception messages come from the strings
 * table, which toChars and decode fill during class initialization. Most helpers wrap any
 * exception in a DoletRuntimeException carrying a message from that table. The compiled patterns,
 * two name sets and one NumberFormat are shared by all calls, and text written through
 * formatLineBreaks is partly restored by getText.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public final class DomTools {
	/**
	 * Lookup table of names and messages, indexed by position throughout the class. It is built
	 * once when the class initializes. Static initializers run in textual order, so this field
	 * must stay above the static blocks that read strings[9], strings[7] and strings[19]; moved
	 * below them, the array would still be null there and class initialization would fail.
	 */
	private static final String[] strings = {decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	/**
	 * Private constructor: the class has only static members and is never instantiated.
	 */
	private DomTools() {
	}

	/**
	 * Returned by getText for a null node or when useXPath is set. Because it has length zero, the
	 * numeric readers that trim and test length fall back to their defaults.
	 */
	private static final String NULL_STRING = "";

	/**
	 * Patterns compiled once in the static block below. Each method creates its own Matcher per
	 * call, so no matcher state is shared between calls. ctrlChars cleans text before writing,
	 * crLf, cr, onlyCrLf and onlySpaceCrLf shape line breaks on write, and bareLf,
	 * onlyHardSpaceCrLf and hardSpace restore text on read.
	 */
	final static private Pattern ctrlChars;
	final static private Pattern bareLf;
	final static private Pattern cr;
	final static private Pattern lf;
	final static private Pattern crLf;
	final static private Pattern hardSpace;
	final static private Pattern onlyCrLf;
	final static private Pattern onlySpaceCrLf;
	final static private Pattern onlyHardSpaceCrLf;

	static {
		ctrlChars = Pattern.compile(decode(toChars("")));
		crLf = Pattern.compile(decode(toChars("")));
		cr = Pattern.compile(decode(toChars("")));
		lf = Pattern.compile(decode(toChars("")));
		hardSpace = Pattern.compile(decode(toChars("")));
		onlyCrLf = Pattern.compile(decode(toChars("")));
		onlySpaceCrLf = Pattern.compile(decode(toChars("")));
		onlyHardSpaceCrLf = Pattern.compile(decode(toChars("")));
		bareLf = Pattern.compile(decode(toChars("")));
	}

	/**
	 * Turns crLf and cr matches into "\n". Text that then fully matches onlyCrLf gets a leading
	 * no-break space (U+00A0). Text fully matching onlySpaceCrLf has each plain space turned into
	 * a no-break space. The result is stored by createTextElement and createTextElementNS when
	 * their flag is set.
	 */
	private static String formatLineBreaks(String text) {
		try {
			String newText;
			newText = crLf.matcher(text).replaceAll("\n");
			newText = cr.matcher(newText).replaceAll("\n");
			// matches() tests the whole string, not a substring, so a break inside ordinary words
			// does not trigger the prefix.
			if (onlyCrLf.matcher(newText).matches()) {
				newText = "\u00a0" + newText;
				if (!Version.alwaysFalse) return newText;
			}
			// Only the ASCII space character is replaced; tabs and other whitespace are left as
			// they are.
			if (onlySpaceCrLf.matcher(newText).matches()) newText = newText.replace(' ', '\u00a0');
			return newText;
		} catch (Exception e) {
			// Any failure, including a null text, surfaces as DoletRuntimeException rather than as
			// the original exception type.
			throw new DoletRuntimeException(e, strings[36]);
		}
	}

	/**
	 * Attribute names whose mere presence on a note's strings[61] child makes hasRepeatSound
	 * return true; their values are never checked.
	 */
	final static private StringHashSet repeatSoundAttributes = new StringHashSet();
	static {
		repeatSoundAttributes.add(decode(toChars("")));
		repeatSoundAttributes.add(decode(toChars("")));
		repeatSoundAttributes.add(decode(toChars("")));
		repeatSoundAttributes.add(decode(toChars("")));
		repeatSoundAttributes.add(decode(toChars("")));
		repeatSoundAttributes.add(decode(toChars("")));
		// Called after the last add, so the set holds exactly the entries added in this block.
		repeatSoundAttributes.lock();
	}

	/**
	 * Tag names for which addDirectionHalign writes strings[20]. strings[9] and strings[19] are
	 * also in the set, but addDirectionHalign handles those two tags in its own branch before it
	 * consults the set.
	 */
	final static private StringHashSet halignDirections = new StringHashSet();
	static {
		halignDirections.add(strings[9]);
		halignDirections.add(strings[7]);
		halignDirections.add(decode(toChars("")));
		halignDirections.add(strings[19]);
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.add(decode(toChars("")));
		halignDirections.lock();
	}

	/**
	 * When true, getText returns an empty result and the tag and attribute lookups return null or
	 * false without searching the tree.
	 */
	private static boolean useXPath = false;

	/**
	 * Strips every ctrlChars match, optionally shapes line breaks, and returns a new element of
	 * the given document with exactly one Text child. replaceText relies on that single-text-child
	 * shape. A null textString makes the matcher throw, and the failure is wrapped.
	 */
	static Element createTextElement(Document document, String tag,
			String textString, boolean formatLinebreaks) {
		try {
			// Cleaning happens before line-break formatting, so the no-break spaces added by
			// formatLineBreaks are never stripped.
			String processedText = ctrlChars.matcher(textString).replaceAll("");
			if (formatLinebreaks) processedText = formatLineBreaks(processedText);
			Element tmpElement = document.createElement(tag);
			Text tmpText = document.createTextNode(processedText);
			tmpElement.appendChild(tmpText);
			return tmpElement;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[59]);
		}
	}

	/**
	 * Same as the four-argument form with line-break formatting off.
	 */
	static Element createTextElement(Document document, String tag,
			String textString) {
		return createTextElement(document, tag, textString, false);
	}

	/**
	 * Writes Integer.toString(i), so -3 is stored as "-3". There is no cleaning step, because a
	 * decimal integer has no control characters.
	 */
	static Element createTextElement(Document document, String tag, int i) {
		try {
			Element tmpElement = document.createElement(tag);
			Text tmpText = document.createTextNode(Integer.toString(i));
			tmpElement.appendChild(tmpText);
			return tmpElement;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[42]);
		}
	}

	/**
	 * Namespace-aware twin of createTextElement; the element is made with createElementNS, while
	 * the text handling is identical.
	 */
	static Element createTextElementNS(Document document, String nameSpace,
			String tag, String textString, boolean formatLinebreaks) {
		try {
			String processedText = ctrlChars.matcher(textString).replaceAll("");
			if (formatLinebreaks) processedText = formatLineBreaks(processedText);
			Element tmpElement = document.createElementNS(nameSpace, tag);
			Text tmpText = document.createTextNode(processedText);
			tmpElement.appendChild(tmpText);
			return tmpElement;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[57]);
		}
	}

	/**
	 * Public entry point without line-break formatting.
	 */
	public static Element createTextElementNS(Document document, String nameSpace,
			String tag, String textString) {
		return createTextElementNS(document, nameSpace, tag, textString, false);
	}

	/**
	 * Overwrites the value of the element's first child, which must be a Text node, as made by
	 * createTextElement. With no children, or with a first child of another type, the cast or the
	 * call fails and a DoletRuntimeException is thrown.
	 */
	static void replaceText(Element e, String textString) {
		try {
			String processedText = ctrlChars.matcher(textString).replaceAll("");
			// Only the first child changes; any further text or element children keep their
			// content.
			Text tmpText = (Text) e.getFirstChild();
			tmpText.setNodeValue(processedText);
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[21]);
		}
	}

	/**
	 * Integer variant of replaceText with the same first-child rule.
	 */
	static void replaceText(Element e, int i) {
		try {
			Text tmpText = (Text) e.getFirstChild();
			tmpText.setNodeValue(Integer.toString(i));
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[82]);
		}
	}

	/**
	 * Sets the attribute to the value with ctrlChars matches removed. When the cleaned value is
	 * empty the attribute is written only if allowEmpty is true, so an existing attribute is left
	 * unchanged rather than blanked.
	 */
	static void setTextAttribute(Element e, String attribute, String value,
			boolean allowEmpty) {
		try {
			String processedText = ctrlChars.matcher(value).replaceAll("");
			if (allowEmpty || (processedText.length() > 0))
				e.setAttribute(attribute, processedText);
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[41]);
		}
	}

	/**
	 * Joins every text and CDATA descendant of the node in document order, then adjusts line
	 * breaks and spaces so that text stored through formatLineBreaks reads back in its plain form.
	 * A null node gives the empty NULL_STRING.
	 */
	static String getText(Node theNode) {
		try {
			if (theNode == null) {
				return NULL_STRING;
			}
			if (useXPath) {
				return NULL_STRING;
			}
			// A node iterator rooted at theNode visits theNode itself first, then its descendants
			// depth first. Passing true expands entity references, so text inside them is included
			// as well.
			DocumentTraversal thisDoc = (DocumentTraversal) theNode.getOwnerDocument();
			NodeIterator nodeIterator = thisDoc.createNodeIterator(theNode,
					NodeFilter.SHOW_TEXT | NodeFilter.SHOW_CDATA_SECTION, null, true);
			Node n = null;
			StringBuffer buffer = new StringBuffer();
			while ((n = nodeIterator.nextNode()) != null) {
				buffer.append(n.getNodeValue());
				if (Version.alwaysFalse) break;
			}
			String interString = buffer.toString();
			// Each bareLf match is replaced with strings[12] before the whole-string tests below.
			interString = bareLf.matcher(interString).replaceAll(strings[12]);
			// Reverses the write-side no-break-space handling: only when the whole text matches
			// onlyHardSpaceCrLf are the hardSpace matches turned back into plain spaces; mixed
			// text keeps its no-break spaces.
			if (onlyHardSpaceCrLf.matcher(interString).matches()) interString = hardSpace.matcher(interString).replaceAll(" ");
			// A leading "\n" gets a "\r" in front, so "\nabc" is returned as "\r\nabc".
			if (interString.startsWith("\n"))
				interString = "\r" + interString;
			return interString;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[11]);
		}
	}

	/**
	 * Concatenates getText of every strings[104] descendant, in document order and with no
	 * separator, so texts "A" and "B" give "AB". It returns an empty string when there are none.
	 */
	static String getCreditText(Element element) {
		try {
			StringBuffer returnSb = new StringBuffer();
			NodeList nodeList = element.getElementsByTagName(strings[104]);
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				returnSb.append(getText((Element) nodeList.item(i)));
				if (Version.alwaysFalse) break;
			}
			return returnSb.toString();
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[105]);
		}
	}

	/**
	 * Trims the getText result and parses it as a double, then rounds, so "3.6" gives 4 and "-2.5"
	 * gives -2 (Math.round rounds half up). Empty or unparsable text gives defaultInt.
	 */
	static int getIntText(Node theNode, int defaultInt) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return defaultInt;
			} else {
				try {
					// Math.round returns a long and the cast keeps its low 32 bits, so
					// "3000000000" yields -1294967296 rather than the default.
					return (int) Math.round(Double.parseDouble(tempString));
				} catch (NumberFormatException e) {
					return defaultInt;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[86]);
		}
	}

	/**
	 * Default of 0, so missing text and the text "0" cannot be told apart.
	 */
	static int getIntText(Node theNode) {
		return getIntText(theNode, 0);
	}

	/**
	 * Stricter than getIntText: Integer.parseInt rejects "3.0" and "1e2", which getIntText would
	 * round to 3 and 100, so check here first if exact integer text is required.
	 */
	static boolean isInteger(Node theNode) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return false;
			} else {
				try {
					Integer.parseInt(tempString);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[23]);
		}
	}

	/**
	 * True only for trimmed text that Short.parseShort accepts, so "40000" and "1.5" are false.
	 */
	static boolean isShort(Node theNode) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return false;
			} else {
				try {
					Short.parseShort(tempString);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[23]);
		}
	}

	/**
	 * Like getIntText, but the rounded long is cast to short, keeping its low 16 bits.
	 */
	static short getShortText(Node theNode, short defaultShort) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return defaultShort;
			} else {
				try {
					// Overflow example: "40000" rounds to 40000, and the cast gives 40000 - 65536
					// = -25536.
					return (short) Math.round(Double.parseDouble(tempString));
				} catch (NumberFormatException e) {
					return defaultShort;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[100]);
		}
	}

	static short getShortText(Node theNode) {
		return getShortText(theNode, (short) 0);
	}

	/**
	 * Trimmed text parsed with Double.parseDouble; empty or unparsable text gives defaultDouble.
	 */
	static double getDoubleText(Node theNode, double defaultDouble) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return defaultDouble;
			} else {
				try {
					// Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and
					// "1.5d", so those do not fall back to the default.
					return Double.parseDouble(tempString);
				} catch (NumberFormatException e) {
					return defaultDouble;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[83]);
		}
	}

	static double getDoubleText(Node theNode) {
		return getDoubleText(theNode, 0.0);
	}

	/**
	 * Uses the same parse as getDoubleText, so true here means getDoubleText will return the
	 * parsed value and not its default.
	 */
	static boolean isDouble(Node theNode) {
		try {
			String tempString = getText(theNode).trim();
			if (tempString.length() == 0) {
				return false;
			} else {
				try {
					Double.parseDouble(tempString);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[87]);
		}
	}

	/**
	 * Reads the attribute as a double. DOM getAttribute returns an empty string for an absent
	 * attribute, so a missing attribute and an empty one both give defaultDouble.
	 */
	static double getDoubleAttribute(Element theElement,
			String theAttributeName, double defaultDouble) {
		try {
			String tempString = theElement.getAttribute(theAttributeName);
			if (tempString.length() == 0) {
				return defaultDouble;
			} else {
				try {
					return Double.parseDouble(tempString);
				} catch (NumberFormatException e) {
					return defaultDouble;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[24]);
		}
	}

	static double getDoubleAttribute(Element theElement,
			String theAttributeName) {
		return getDoubleAttribute(theElement, theAttributeName, 0.0);
	}

	/**
	 * Parses as a double and rounds, so "12.7" gives 13. Absent, empty or unparsable values give
	 * defaultInt, and out-of-range values wrap as in getIntText.
	 */
	static int getIntAttribute(Element theElement, String theAttributeName, int defaultInt) {
		try {
			String tempString = theElement.getAttribute(theAttributeName);
			if (tempString.length() == 0) {
				return defaultInt;
			} else {
				try {
					return (int) Math.round(Double.parseDouble(tempString));
				} catch (NumberFormatException e) {
					return defaultInt;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[131]);
		}
	}

	static int getIntAttribute(Element theElement, String theAttributeName) {
		return getIntAttribute(theElement, theAttributeName, 0);
	}

	/**
	 * Short version of getIntAttribute; the rounded value is cast to short, so it wraps outside
	 * -32768..32767.
	 */
	static short getShortAttribute(Element theElement,
			String theAttributeName, short defaultShort) {
		try {
			String tempString = theElement.getAttribute(theAttributeName);
			if (tempString.length() == 0) {
				return defaultShort;
			} else {
				try {
					return (short) Math.round(Double.parseDouble(tempString));
				} catch (NumberFormatException e) {
					return defaultShort;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[28]);
		}
	}

	static short getShortAttribute(Element theElement, String theAttributeName) {
		return getShortAttribute(theElement, theAttributeName, (short) 0);
	}

	static String getAlterText(Element alterElement) {
		try {
			// The text is first rounded by getIntText, so "-2.0" and "-1.6" both select case -2,
			// while missing text counts as 0 and takes the default case.
			switch (getIntText(alterElement)) {
			case -2:
				return strings[44];
			case -1:
				return "";
			case 1:
				return "";
			case 2:
				return "";
			default:
				return "";
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[43]);
		}
	}

	/**
	 * Tells an absent attribute from an empty one: only when no attribute node exists is
	 * defaultValue returned, and a present but empty attribute returns "".
	 */
	static String getAttributeWithDefault(Element element, String attribute,
			String defaultValue) {
		try {
			if (element.getAttributeNode(attribute) == null) {
				return defaultValue;
			} else {
				return element.getAttribute(attribute);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[37]);
		}
	}

	/**
	 * Counts direct element children only; text, comments and processing instructions between them
	 * are skipped, and grandchildren are not counted.
	 */
	static int getElementChildCount(Element element) {
		try {
			NodeList nodeList = element.getChildNodes();
			int length = nodeList.getLength();
			int count = 0;
			for (int i = 0; i < length; i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					count++;
				}
				if (Version.alwaysFalse) break;
			}
			return count;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[40]);
		}
	}

	// Descends while the current element has exactly one element child
	static Element getSingleLeaf(Element elementIn) {
		// Trace for <a><b><c/></b></a> from a: a has one element child b, and b has child nodes,
		// so current becomes b; b has one element child c, which has no child nodes, so c is
		// returned. For <a><b>x</b></a>, b becomes current, has no element child, differs from a,
		// and is returned.
		try {
			Element current = elementIn;
			while (current != null) {
				NodeList nodeList = current.getChildNodes();
				int length = nodeList.getLength();
				int counter = 0;
				Element elementOut = null;
				for (int i = 0; i < length; i++) {
					Node n = nodeList.item(i);

					if (n.getNodeType() == Node.ELEMENT_NODE) {
						elementOut = (Element) n;
						counter++;
					}
					if (Version.alwaysFalse) break;
				}
				// The single element child is followed only if it has child nodes of any kind; a
				// childless one is the leaf and is returned directly.
				if ((counter == 1) && (elementOut != null)) {
					if (elementOut.hasChildNodes()) {
						current = elementOut;
						if (Version.alwaysFalse) return elementOut;
						continue;
					} else {
						return elementOut;
					}
				} else if ((elementOut == null) && (elementIn != current)) {
					// Reached after at least one step down, when current has no element children,
					// so current is the leaf.
					return current;
				} else {
					// Null when some level has two or more element children, or when elementIn
					// itself has no element children.
					return null;
				}
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[56]);
		}
	}

	/**
	 * getElementsByTagName searches descendants in document order and never includes element
	 * itself, so a match may sit at any depth.
	 */
	static Element getFirstOfAll(Element element, String tagName) {
		try {
			if (useXPath) {
				return null;
			}
			NodeList myNodes = element.getElementsByTagName(tagName);
			if (myNodes.getLength() == 0) {
				return null;
			} else {
				return (Element) myNodes.item(0);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[29]);
		}
	}

	/**
	 * Direct children with an exactly equal tag name, in document order.
	 */
	static Element[] getChildren(Element parent, String tagName) {
		try {
			NodeList nodeList = parent.getChildNodes();
			int length = nodeList.getLength();
			ArrayList<Element> childList = new ArrayList<Element>();
			int counter = 0;
			for (int i = 0; i < length; i++) {
				Node thisNode = nodeList.item(i);
				if (thisNode.getNodeType() == Node.ELEMENT_NODE) {
					Element thisElement = (Element) thisNode;
					if (thisElement.getTagName().equals(tagName)) {
						childList.add(thisElement);
						counter++;
					}
				}
				if (Version.alwaysFalse) break;
			}
			// Returns null instead of an empty array when nothing matches, so callers must test
			// for null before iterating.
			if (counter == 0) {
				return null;
			} else {
				Element[] elementsArray = new Element[counter];
				for (int i = 0; i < counter; i++) {
					elementsArray[i] = childList.get(i);
					if (Version.alwaysFalse) break;
				}
				return elementsArray;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[88]);
		}
	}

	/**
	 * First direct child that is an element, skipping leading text such as indentation whitespace.
	 */
	static Element getFirstChild(Element parent) {
		try {
			NodeList myNodes = parent.getChildNodes();
			int length = myNodes.getLength();
			for (int i = 0; i < length; i++) {
				Node theNode = myNodes.item(i);
				if (theNode.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) theNode;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[98]);
		}
	}

	/**
	 * Scans backwards from the last child node and returns the last element child, skipping
	 * trailing text and comments.
	 */
	static Element getLastChild(Element parent) {
		try {
			NodeList myNodes = parent.getChildNodes();
			for (int i = myNodes.getLength() - 1; i >= 0; i--) {
				Node theNode = myNodes.item(i);
				if (theNode.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) theNode;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[103]);
		}
	}

	/**
	 * Finds a direct child by scanning every same-tag descendant and keeping the first whose
	 * parent is this element. For <a><x><b/></x><b/></a>, the nested b comes first in the list but
	 * is skipped, and the direct b is returned.
	 */
	static Element getFirstChild(Element parent, String tagName) {
		try {
			if (useXPath) {
				return null;
			}
			NodeList myNodes = parent.getElementsByTagName(tagName);
			int length = myNodes.getLength();
			for (int i = 0; i < length; i++) {
				Element theElement = (Element) myNodes.item(i);
				// Parent identity is compared by reference, which is the only test that separates
				// a direct child from a deeper descendant with the same tag.
				if (theElement.getParentNode() == parent) {
					return theElement;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[97]);
		}
	}

	/**
	 * With generic true, only the direct child nodes are scanned, which avoids walking the whole
	 * subtree; otherwise it delegates to the descendant-based lookup. Both return the first direct
	 * child with that tag.
	 */
	static Element getFirstChild(Element element, String tagName, boolean generic) {
		try {
			if (generic) {
				NodeList nodeList = element.getChildNodes();
				int length = nodeList.getLength();
				for (int i = 0; i < length; i++) {
					Node n = nodeList.item(i);
					if ( (n.getNodeType() == Node.ELEMENT_NODE)
							&& (((Element) n).getTagName().equals(tagName))) {
						return (Element) n;
					}
					if (Version.alwaysFalse) break;
				}
				return null;
			} else {
				return getFirstChild(element, tagName);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[118]);
		}
	}

	/**
	 * First descendant with the tag that has an attribute node named attrName, in document order.
	 */
	static Element getFirstWithAttr(Element root, String tagName, String attrName) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(strings[15]);
				buffer.append(tagName);
				buffer.append(strings[13]);
				buffer.append(attrName);
				buffer.append("");
				return null;
			}
			NodeList nodeList = root.getElementsByTagName(tagName);
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				Element theElement = (Element) nodeList.item(i);
				// Tests presence through the attribute node, so an attribute set to an empty value
				// still counts as a match.
				if (theElement.getAttributeNode(attrName) != null) {
					return theElement;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[14]);
		}
	}

	/**
	 * Every item of the list must be an Element, because each one is cast. Because getAttribute
	 * returns an empty string for an absent attribute, asking for an empty attrVal also matches
	 * elements that lack the attribute.
	 */
	static Element getFirstWithAttr(NodeList nodeList, String attrName,
			String attrVal) {
		try {
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				Element theNode = (Element) (nodeList.item(i));
				if (theNode.getAttribute(attrName).equals(attrVal)) {
					return theNode;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[14]);
		}
	}

	/**
	 * Descendant search: the matching rules are those of the NodeList overload, applied to
	 * getElementsByTagName(tagName).
	 */
	static Element getFirstWithAttr(Element root, String tagName,
			String attrName, String attrVal) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(strings[15]);
				buffer.append(tagName);
				buffer.append(strings[13]);
				buffer.append(attrName);
				buffer.append(strings[27]);
				buffer.append(attrVal);
				buffer.append(strings[26]);
				return null;
			}
			return getFirstWithAttr(root.getElementsByTagName(tagName),
					attrName, attrVal);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[14]);
		}
	}

	/**
	 * The integer is compared as its decimal string, so 7 matches the attribute text "7" but not
	 * "07" or "7.0".
	 */
	static Element getFirstWithAttr(Element root, String tagName,
			String attributeName, int attributeValue) {
		return getFirstWithAttr(root, tagName, attributeName, Integer.toString(attributeValue));
	}

	/**
	 * Direct-child version: the first element child with the tag that has the attribute, even when
	 * its value is empty.
	 */
	static Element getFirstChildWithAttr(Element root, String tagName,
			String attrName) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(tagName);
				buffer.append(strings[13]);
				buffer.append(attrName);
				buffer.append("");
				return null;
			}
			NodeList nodeList = root.getChildNodes();
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				// Only element children can carry attributes, so other node types are skipped
				// before the cast.
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element theElement = (Element) nodeList.item(i);
					if (theElement.getTagName().equals(tagName)
							&& theElement.hasAttribute(attrName)) {
						return theElement;
					}
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	/**
	 * First direct child with the tag whose attribute text equals attrVal exactly; an absent
	 * attribute compares as an empty value.
	 */
	static Element getFirstChildWithAttr(Element root, String tagName,
			String attrName, String attrVal) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(tagName);
				buffer.append(strings[13]);
				buffer.append(attrName);
				buffer.append(strings[27]);
				buffer.append(attrVal);
				buffer.append(strings[26]);
				return null;
			}
			NodeList nodeList = root.getChildNodes();
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element theElement = (Element) nodeList.item(i);
					if (theElement.getTagName().equals(tagName)
							&& theElement.getAttribute(attrName)
							.equals(attrVal)) {
						return theElement;
					}
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	static Element getFirstChildWithAttr(Element theElement, String tagName,
			String attributeName, int attributeValue) {
		return getFirstChildWithAttr(theElement, tagName, attributeName,
				Integer.toString(attributeValue));
	}

	/**
	 * First descendant with the tag whose full getText result equals tagVal. The comparison is
	 * untrimmed and comes after getText's line-break handling, so " 3 " does not match "3".
	 */
	static Element getFirstWithValue(Element root, String tagName, String tagVal) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(strings[15]);
				buffer.append(tagName);
				buffer.append(strings[116]);
				buffer.append(tagVal);
				buffer.append(strings[26]);
				return null;
			}
			NodeList nodeList = root.getElementsByTagName(tagName);
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				Element theElement = (Element) nodeList.item(i);
				// getText walks each candidate's whole subtree, so the cost grows with the text
				// below every candidate visited.
				if (getText(theElement).equals(tagVal)) {
					return theElement;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[117]);
		}
	}

	/**
	 * Compares against Integer.toString(val), so 5 matches only the text "5".
	 */
	static Element getFirstWithValue(Element root, String tagName, int val) {
		return getFirstWithValue(root, tagName, Integer.toString(val));
	}

	static Element getFirstWithValue(Element root, String tagName, short val) {
		return getFirstWithValue(root, tagName, Short.toString(val));
	}

	/**
	 * Direct-child counterpart of getFirstWithValue with the same exact, untrimmed text
	 * comparison.
	 */
	static Element getFirstChildWithValue(Element root, String tagName,
			String tagVal) {
		try {
			if (useXPath) {
				StringBuffer buffer = new StringBuffer(tagName);
				buffer.append(strings[129]);
				buffer.append(tagVal);
				buffer.append(strings[26]);
				return null;
			}
			NodeList nodeList = root.getChildNodes();
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element theElement = (Element) nodeList.item(i);
					if (theElement.getTagName().equals(tagName)
							&& getText(theElement).equals(tagVal)) {
						return theElement;
					}
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	static Element getFirstChildWithValue(Element root, String tagName,
			int tagVal) {
		return getFirstChildWithValue(root, tagName, Integer.toString(tagVal));
	}

	static Element getFirstChildWithValue(Element root, String tagName,
			short tagVal) {
		return getFirstChildWithValue(root, tagName, Short.toString(tagVal));
	}

	/**
	 * Returns the child only when the element has exactly one element child and its tag equals
	 * tagName. For <p><a/></p> with "a", a is returned; <p><a/><b/></p> gives null, and so does
	 * <p><b/></p>.
	 */
	static Element getOneChild(Element root, String tagName) {
		try {
			Element returnElement = null;
			NodeList nodeList = root.getChildNodes();
			int length = nodeList.getLength();
			int elementsTotal = 0;
			int elementsChoosen = 0;

			for (int i = 0; i < length; i++) {
				Node theNode = nodeList.item(i);
				if (theNode.getNodeType() == Node.ELEMENT_NODE) {
					elementsTotal++;
					returnElement = (Element) theNode;
					if (returnElement.getTagName().equals(tagName)) {
						elementsChoosen++;
						if (Version.alwaysFalse) returnElement = null;
					} else {
						returnElement = null;
					}
				}
				if (Version.alwaysFalse) break;
			}

			// Requiring elementsTotal to equal elementsChoosen rejects parents that have other
			// element children besides the match.
			if ((elementsChoosen == 1) && (elementsTotal == elementsChoosen)) {
				return returnElement;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[35]);
		}
	}

	/**
	 * Collects, in document order, the elements below and including root that ElemAttrFilter
	 * accepts for these tag, attribute and value arguments.
	 */
	static Element[] getAllWithAttr(Element root, String tagName,
			String attributeName, String attributeValue) {
		try {
			ArrayList<Element> al = new ArrayList<Element>();
			int count = 0;
			Element nextElement;
			DocumentTraversal dt = (DocumentTraversal) root.getOwnerDocument();
			// A node iterator starts at its root, so root itself is returned when the filter
			// accepts it.
			NodeIterator nodeIterator = dt.createNodeIterator(root,
					NodeFilter.SHOW_ELEMENT, new ElemAttrFilter(tagName,
							attributeName, attributeValue), true);
			while ((nextElement = (Element) nodeIterator.nextNode()) != null) {
				al.add(nextElement);
				count++;
				if (Version.alwaysFalse) break;
			}
			// Unlike getChildren, an empty array is returned when nothing matches, never null.
			Element[] returnArray = new Element[count];
			for (int i = 0; i < count; i++) {
				returnArray[i] = al.get(i);
				if (Version.alwaysFalse) break;
			}
			return returnArray;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[22]);
		}
	}

	/**
	 * Passes an empty attribute value to the filter; which elements that accepts is decided by
	 * ElemAttrFilter.
	 */
	static Element[] getAllWithAttr(Element root, String tagName, String attName) {
		return getAllWithAttr(root, tagName, attName, "");
	}

	/**
	 * Walks forward past text, comments and other non-element siblings; null when no later sibling
	 * is an element.
	 */
	static Element nextElementSibling(Node theNode) {
		try {
			if (useXPath) {
				return null;
			}
			Node nextSibling = theNode.getNextSibling();
			while (nextSibling != null) {
				if (nextSibling.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) nextSibling;
				}
				nextSibling = nextSibling.getNextSibling();
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[120]);
		}
	}

	/**
	 * Mirror of nextElementSibling, walking backwards.
	 */
	static Element previousElementSibling(Node theNode) {
		try {
			if (useXPath) {
				return null;
			}
			Node previousSibling = theNode.getPreviousSibling();
			while (previousSibling != null) {
				if (previousSibling.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) previousSibling;
				}
				previousSibling = previousSibling.getPreviousSibling();
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[115]);
		}
	}

	/**
	 * Merges the source element into root. If root has a strings[124] descendant, and neither it
	 * nor source contains a strings[64] or strings[66] element, source's children are cloned into
	 * that descendant. Otherwise source itself is inserted into root.
	 */
	static void addNotations(Element root, Element source) {
		try {
			Element notationsRoot = getFirstOfAll(root, strings[124]);
			if (notationsRoot != null) {
				// Either marker element, in the existing container or in the source, blocks
				// merging, so such content stays a separate block.
				if ((getFirstOfAll(notationsRoot, strings[64]) != null)
						|| (getFirstOfAll(notationsRoot, strings[66]) != null)) {
					notationsRoot = null;
				} else {
					if ((getFirstOfAll(source, strings[64]) != null)
							|| (getFirstOfAll(source, strings[66]) != null)) {
						notationsRoot = null;
					}
				}
			}

			if (notationsRoot == null) {
				// insertBefore with a null reference appends, so source goes to the end of root
				// when no strings[128] element exists. The source node itself is moved here, not a
				// copy.
				root.insertBefore(source, getFirstOfAll(root, strings[128]));
				if (!Version.alwaysFalse) return;
			}

			// Merging copies with cloneNode(true) and never moves nodes out of source, so this
			// live child list keeps its length during the loop.
			NodeList nodeList = source.getChildNodes();
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node child = nodeList.item(i);
				String tagName = "";
				Element childElement = null;
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					childElement = (Element) child;
					tagName = childElement.getTagName();
				}
				// Tags strings[122], strings[127] and strings[125] are merged into the first
				// same-tag element of the container; every other child node, text included, is
				// cloned and appended.
				if (tagName.equals(strings[122])
						|| tagName.equals(strings[127])
						|| tagName.equals(strings[125])) {
					Element existingElement = getFirstOfAll(notationsRoot, tagName);
					// A strings[125] element is not merged when either side already has a
					// strings[123] descendant; a separate copy is appended instead.
					if ((existingElement != null) && tagName.equals(strings[125])) {
						Element childOfExisting = getFirstOfAll(existingElement, strings[123]);
						if ((childOfExisting == null) && (childElement != null)) {
							childOfExisting = getFirstOfAll(childElement, strings[123]);
						}
						if (childOfExisting != null) {
							existingElement = null;
						}
					}
					// With no same-tag element to merge into, the whole child is cloned and
					// appended.
					if (existingElement == null) {
						notationsRoot.appendChild(child.cloneNode(true));
					}
					if ((existingElement != null) || Version.alwaysFalse) {
						// Merging appends deep clones of the child's own children to the existing
						// element, after its current content.
						NodeList childNodeList = child.getChildNodes();
						int childLength = childNodeList.getLength();
						for (int j = 0; j < childLength; j++) {
							existingElement.appendChild(childNodeList.item(j).cloneNode(true));
							if (Version.alwaysFalse) break;
						}
					}
					if (Version.alwaysFalse) {
						notationsRoot.appendChild(child.cloneNode(true));
					}
				} else {
					notationsRoot.appendChild(child.cloneNode(true));
				}
				if (Version.alwaysFalse) break;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[126]);
		}
	}

	/**
	 * Appends a strings[48] child holding the integer text; a null parent is ignored. Zero and
	 * negative values are written as given.
	 */
	static void appendDuration(Element parent, int duration) {
		try {
			if (parent == null) {
				return;
			}
			Element duElement = createTextElement(parent.getOwnerDocument(),
					strings[48], duration);
			parent.appendChild(duElement);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[77]);
		}
	}

	/**
	 * Reads the direct strings[48] child as an int.
	 */
	static int getDuration(Element parent) {
		try {
			if (parent == null) {
				return 0;
			} else {
				Element duElement = getFirstChild(parent, strings[48]);
				if (duElement == null) {
					return 0;
				} else {
					int duration = getIntText(duElement);
					// Values of zero or below, and missing or unparsable text, all come back as 0,
					// so callers never see a negative duration.
					if (duration > 0) {
						return duration;
					} else {
						return 0;
					}
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[47]);
		}
	}

	/**
	 * Appends a strings[90] child for the voice number. Unlike appendStaff, it writes any value,
	 * zero included.
	 */
	static void appendVoice(Element parent, int voice) {
		try {
			if (parent == null) {
				return;
			}
			Element vlElement = createTextElement(parent.getOwnerDocument(),
					strings[90], voice);
			parent.appendChild(vlElement);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[89]);
		}
	}

	/**
	 * Appends a strings[62] child only for positive staff numbers; 0 or a negative value adds
	 * nothing.
	 */
	static void appendStaff(Element parent, int staff) {
		try {
			if (parent == null) {
				return;
			}
			if (staff > 0) {
				Element stElement = createTextElement(parent.getOwnerDocument(),
						strings[62], staff);
				parent.appendChild(stElement);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[81]);
		}
	}

	/**
	 * Builds a strings[55] element holding a duration child and appends it to parent.
	 */
	static void appendBackup(Element parent, int duration) {
		try {
			if (parent == null) {
				return;
			}
			Element baElement = parent.getOwnerDocument().createElement(
					strings[55]);
			appendDuration(baElement, duration);
			parent.appendChild(baElement);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[54]);
		}
	}

	/**
	 * Builds a strings[2] element holding a duration child and appends it to parent.
	 */
	static void appendForward(Element parent, int duration) {
		try {
			if (parent == null) {
				return;
			}
			Element foElement = parent.getOwnerDocument().createElement(
					strings[2]);
			appendDuration(foElement, duration);
			parent.appendChild(foElement);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}

	static void appendForward(Element parent, int duration, int voice) {
		try {
			if (parent == null) {
				return;
			}
			Element foElement = parent.getOwnerDocument().createElement(
					strings[2]);
			// Duration is appended before voice, so the children appear in that order.
			appendDuration(foElement, duration);
			appendVoice(foElement, voice);
			parent.appendChild(foElement);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}

	/**
	 * Builds a strings[30] element with strings[33] and strings[32] children, always in that
	 * order. For example, (2, 0, 0, false) gives two children, while (2, 0, 0, true) or (2, 0, 3,
	 * false) also adds strings[31].
	 */
	static Element createTranspose(Document document, int diatonic, int octaves,
			int chromatic, boolean handleChromatic) {
		try {
			Element transposeElement = document.createElement(strings[30]);
			transposeElement.appendChild(createTextElement(document, strings[33], diatonic));
			transposeElement.appendChild(createTextElement(document, strings[32], octaves));
			// handleChromatic forces the third child even when chromatic is 0.
			if ((chromatic != 0) || handleChromatic) {
				transposeElement.appendChild(createTextElement(document, strings[31], chromatic));
			}
			return transposeElement;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[34]);
		}
	}

	/**
	 * Returns the first element in the scanned list whose tag is strings[94], strings[30],
	 * strings[93] or strings[92]. The winner is chosen by document order, not by the order the
	 * tags are tested.
	 */
	static Element getClefInsertPoint(Element theElement) {
		try {
			if (theElement == null) {
				return null;
			}
			if (useXPath) {
				return null;
			}
			NodeList childNodeList = theElement.getElementsByTagName("");
			int length = childNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Element childElement = (Element) childNodeList.item(i);
				String tagName = childElement.getTagName();
				if (tagName.equals(strings[94])
						|| tagName.equals(strings[30])
						|| tagName.equals(strings[93])
						|| tagName.equals(strings[92])) {
					return childElement;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[91]);
		}
	}

	/**
	 * First direct element child tagged strings[96] or strings[2]. A null result, used as an
	 * insertBefore reference, means append at the end.
	 */
	static Element getDirectionInsertPoint(Element theElement) {
		try {
			if (theElement == null) {
				return null;
			}
			if (useXPath) {
				return null;
			}
			NodeList nodeList = theElement.getChildNodes();
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node n = nodeList.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					String tagName = e.getTagName();
					if (tagName.equals(strings[96])
							|| tagName.equals(strings[2])) {
						return e;
					}
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[95]);
		}
	}

	/**
	 * Same scan as getClefInsertPoint without strings[94] among the accepted tags.
	 */
	static Element getStaffDetailsInsertPoint(Element theElement) {
		try {
			if (theElement == null) {
				return null;
			}
			if (useXPath) {
				return null;
			}
			NodeList childNodeList = theElement.getElementsByTagName("");
			int length = childNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Element childElement = (Element) childNodeList.item(i);
				String tagName = childElement.getTagName();
				if (tagName.equals(strings[30])
						|| tagName.equals(strings[93])
						|| tagName.equals(strings[92])) {
					return childElement;
				}
				if (Version.alwaysFalse) break;
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[99]);
		}
	}

	/**
	 * Builds a strings[67] element holding the offset and places it according to the target's tag.
	 * Only the three handled tags receive it, and partToXml is flagged through setAnyOffset(true)
	 * whenever an insertion happens. For any other tag the new element is discarded and the flag
	 * is left alone.
	 */
	static void insertOffset(Element element, int offset, boolean affectsSound,
			PartToXml partToXml) {
		try {
			if (element == null) {
				return;
			}
			String tag = element.getTagName();
			Element offsetElement = createTextElement(element
					.getOwnerDocument(), strings[67], offset);

			// The sound-affecting marker is set before insertion, so it is present whichever
			// branch places the element.
			if (affectsSound) {
				offsetElement.setAttribute(strings[61], strings[63]);
			}

			// For strings[65], the offset goes right after the last strings[10] descendant; if
			// that is the last child, getNextSibling is null and insertBefore appends.
			if (tag.equals(strings[65])) {
				if (useXPath) {
					return;
				}
				NodeList nodeList = element.getElementsByTagName(strings[10]);
				int length = nodeList.getLength();
				if (length > 0) {
					element.insertBefore(offsetElement, ((Element) (nodeList.item(length - 1)))
							.getNextSibling());
					if (Version.alwaysFalse) {
						element.insertBefore(offsetElement, element.getFirstChild());
					}
				} else {
					// With no strings[10] descendant, the offset becomes the very first child.
					element.insertBefore(offsetElement, element.getFirstChild());
				}
				partToXml.setAnyOffset(true);
				if (!Version.alwaysFalse) return;
			}
			// For strings[68], the offset goes before the first direct child tagged strings[66],
			// then strings[64], then strings[62], in that order of preference. It is appended when
			// none exists.
			if (tag.equals(strings[68])) {
				Element constraintElement = getFirstChild(element, strings[66]);
				if (constraintElement == null) {
					constraintElement = getFirstChild(element, strings[64]);
					if (constraintElement == null) {
						constraintElement = getFirstChild(element, strings[62]);
					}
				}
				element.insertBefore(offsetElement, constraintElement);
				partToXml.setAnyOffset(true);
				if (!Version.alwaysFalse) return;
			}
			// A strings[61] target receives the offset only when it affects sound; otherwise
			// nothing is added and the flag stays unchanged.
			if (tag.equals(strings[61]) && affectsSound) {
				element.appendChild(offsetElement);
				partToXml.setAnyOffset(true);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[60]);
		}
	}

	/**
	 * Records errorText as a processing instruction with target strings[85], appended as the last
	 * child of the element; a null element is ignored.
	 */
	static void logError(Pdk pdk, Element theElement, String errorText) {
		try {
			if (theElement == null) {
				return;
			}
			Document doc = theElement.getOwnerDocument();
			ProcessingInstruction pi = doc.createProcessingInstruction(
					strings[85], errorText);
			theElement.appendChild(pi);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[84]);
		}
	}

	/**
	 * For a strings[111] element, placement strings[108] sets strings[114] to strings[113],
	 * placement strings[109] sets strings[114] to strings[110], and any other placement writes
	 * nothing. For other tags the placement is copied into strings[112].
	 */
	static void setPlacement(Element element, String placement) {
		try {
			if (element == null) {
				return;
			}
			if (element.getTagName().equals(strings[111])) {
				if (placement.equals(strings[108])) {
					element.setAttribute(strings[114], strings[113]);
					if (!Version.alwaysFalse) return;
				}
				if (!placement.equals(strings[109])) {
					return;
				}
				element.setAttribute(strings[114], strings[110]);
				if (!Version.alwaysFalse) return;
			}
			// An empty placement writes nothing, so an existing strings[112] value survives.
			if (placement.length() > 0) {
				element.setAttribute(strings[112], placement);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[107]);
		}
	}

	/**
	 * Checks only the first direct strings[61] child of the note and reports whether any of its
	 * attribute names is in repeatSoundAttributes.
	 */
	static boolean hasRepeatSound(Element noteElement) {
		try {
			if (noteElement == null) {
				return false;
			}
			if (useXPath) {
				return false;
			}
			Element soundElement = getFirstChild(noteElement, strings[61]);
			if (soundElement != null) {
				NamedNodeMap myMap = soundElement.getAttributes();
				int length = myMap.getLength();
				for (int i = 0; i < length; i++) {
					Attr tempAttr = (Attr) myMap.item(i);
					// Attribute order in a NamedNodeMap is not defined, so the scan stops at the
					// first listed name, whichever it is.
					if (repeatSoundAttributes.contains(tempAttr.getName())) {
						return true;
					}
					if (Version.alwaysFalse) break;
				}
			}
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[119]);
		}
	}

	/**
	 * Sums the element children of every strings[10] descendant. Two such descendants with 2 and 1
	 * element children give 3; text and comment children are not counted.
	 */
	static int getDirectionTypeChildCount(Element theElement) {
		try {
			int typeChildCount = 0;
			NodeList myNodeList = theElement
			.getElementsByTagName(strings[10]);
			int typeNumber = myNodeList.getLength();
			for (int i = 0; i < typeNumber; i++) {
				Element typeElement = (Element) myNodeList.item(i);
				NodeList childNodeList = typeElement.getChildNodes();
				int children = childNodeList.getLength();
				for (int j = 0; j < children; j++) {
					if (childNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						typeChildCount++;
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) break;
			}
			return typeChildCount;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[121]);
		}
	}

	/**
	 * Writes the X attribute (strings[39] when pointsOnly, else strings[38]) on the first element
	 * child reached under the strings[10] descendants. The strings[45] value goes on the first
	 * reached element child that lacks it. Each attribute is written at most once per call.
	 */
	static void addDirectionPosition(Element theElement, int defX, int defY,
			boolean pointsOnly) {
		try {
			if (theElement == null) {
				return;
			}
			boolean mustAddX = false;
			// defX is an int, so the test is |defX| >= 3: defX 2 adds no X unless pointsOnly,
			// while defX -3 does.
			if (pointsOnly || (Math.abs(defX) > 2.5)) {
				mustAddX = true;
			}
			String attrString = "";
			if (pointsOnly) {
				attrString = strings[39];
			} else {
				attrString = strings[38];
			}

			NodeList dtsNodeList = theElement
			.getElementsByTagName(strings[10]);
			// These flags keep each value to one write, even though the outer loop can visit
			// several strings[10] elements.
			boolean defXIsSet = false;
			boolean defYIsSet = false;
			int dtsLength = dtsNodeList.getLength();

			for (int i = 0; i < dtsLength; i++) {
				Element dtsElement = (Element) dtsNodeList.item(i);
				NodeList dtsChildNodes = dtsElement.getChildNodes();
				int dtsChildLength = dtsChildNodes.getLength();
				for (int j = 0; j < dtsChildLength; j++) {
					Node myNode = dtsChildNodes.item(j);
					// Allow comments, new lines, etc. as first sub elements
					if (myNode.getNodeType() == Node.ELEMENT_NODE) {
						Element myElement = (Element) myNode;
						// The X value goes on the first element child reached, even if it already
						// has that attribute.
						if ((!defXIsSet) && mustAddX) {
							myElement.setAttribute(attrString, Integer
									.toString(defX));
							defXIsSet = true;
						}
						// An element child that already has strings[45] stops the scan of its
						// strings[10] parent; the search for a Y target continues with the next
						// strings[10] element.
						if (defYIsSet || myElement.hasAttribute(strings[45])) {
							break;
						}
						myElement.setAttribute(strings[45], Integer
								.toString(defY));
						defYIsSet = true;
						if (!Version.alwaysFalse) break;
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) return;
			}
			return;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[46]);
		}
	}

	/**
	 * Writes only the X attribute, overwriting any value, on the first element child of the first
	 * strings[10] descendant that has one. The attribute name and the |defX| >= 3 rule match
	 * addDirectionPosition.
	 */
	static void addDirectionXPosition(Element theElement, int defX, boolean pointsOnly) {
		try {
			if (theElement == null) {
				return;
			}

			String attrString = null;
			if (pointsOnly) {
				attrString = strings[39];
			} else {
				attrString = strings[38];
			}

			boolean mustAddX = false;
			if (pointsOnly || (Math.abs(defX) > 2.5)) {
				mustAddX = true;
			}

			// Without pointsOnly, small offsets such as 0, 1 or 2 add nothing.
			if (!mustAddX) return;
			NodeList dtsNodeList = theElement.getElementsByTagName(strings[10]);
			int dtsLength = dtsNodeList.getLength();
			for (int i = 0; i < dtsLength; i++) {
				Element dtsElement = (Element) dtsNodeList.item(i);
				NodeList dtsChildNodes = dtsElement.getChildNodes();
				int dtsChildLength = dtsChildNodes.getLength();
				for (int j = 0; j < dtsChildLength; j++) {
					Node myNode = dtsChildNodes.item(j);
					if (myNode.getNodeType() == Node.ELEMENT_NODE) {
						Element myElement = (Element) myNode;
						// Only the first element child found gets the value; the method returns at
						// once.
						myElement.setAttribute(attrString, Integer.toString(defX));
						return;
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) break;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[130]);
		}
	}

	/**
	 * Writes strings[51] only when |defY| > 5, on the first element child under the strings[10]
	 * descendants that lacks it, scanning all children and descendants in order. defY 5 adds
	 * nothing, and defY -6 does.
	 */
	static void addDirectionYPosition(Element theElement, int defY) {
		try {
			if (theElement == null) {
				return;
			}
			if (Math.abs(defY) > 5) {
				NodeList dtsNodeList = theElement.getElementsByTagName(strings[10]);
				int dtsLength = dtsNodeList.getLength();
				for (int i = 0; i < dtsLength; i++) {
					Element dtsElement = (Element) dtsNodeList.item(i);
					NodeList dtsChildNodes = dtsElement.getChildNodes();
					int dtsChildLength = dtsChildNodes.getLength();
					for (int j = 0; j < dtsChildLength; j++) {
						Node myNode = dtsChildNodes.item(j);
						if (myNode.getNodeType() == Node.ELEMENT_NODE) {
							Element myElement = (Element) myNode;
							// An existing strings[51] is never overwritten; the scan moves on to
							// the next element child.
							if (!myElement.hasAttribute(strings[51])) {
								myElement.setAttribute(strings[51], Integer.toString(defY));
								return;
							}
						}
						if (Version.alwaysFalse) break;
					}
					if (Version.alwaysFalse) break;
				}
			}
			return;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[80]);
		}
	}

	/**
	 * Looks only at the first element child of the first strings[10] descendant that has one.
	 * Returns true when that child is of an accepted kind, even if no attribute was changed.
	 */
	static boolean addDirectionHalign(Element theDirectionElement,
			String theDirectionHalign) {
		try {
			if ((theDirectionElement == null)
					|| (theDirectionHalign.length() == 0)) {
				return false;
			}
			NodeList dtsNodeList = theDirectionElement
			.getElementsByTagName(strings[10]);
			int dtsLength = dtsNodeList.getLength();
			for (int i = 0; i < dtsLength; i++) {
				Element dtsElement = (Element) dtsNodeList.item(i);
				NodeList dtsChildNodes = dtsElement.getChildNodes();
				int dtsChildLength = dtsChildNodes.getLength();
				for (int j = 0; j < dtsChildLength; j++) {
					Node myNode = dtsChildNodes.item(j);
					if (myNode.getNodeType() == Node.ELEMENT_NODE) {
						Element myElement = (Element) myNode;
						String tagName = myElement.getTagName();
						// For strings[9] and strings[19], the current strings[16] value is
						// compared with the requested alignment before strings[20] is written.
						if (tagName.equals(strings[9])
								|| tagName.equals(strings[19])) {
							String attrValue = myElement
							.getAttribute(strings[16]);
							// strings[20] is written unless strings[16] already equals the
							// request, or strings[16] is empty and the request is strings[18]. For
							// example, an empty strings[16] with request strings[18] writes
							// nothing but still returns true.
							if (!(attrValue.equals(theDirectionHalign))
									&& !((attrValue.length() == 0) && (theDirectionHalign
											.equals(strings[18])))) {
								myElement.setAttribute(strings[20],
										theDirectionHalign);
							}
							return true;
						} else {
							// Other tags get strings[20] only when listed in halignDirections.
							if (halignDirections.contains(tagName)){
								myElement.setAttribute(strings[20], theDirectionHalign);
								return true;
							}
							// The first element child decides the result; later children and later
							// strings[10] elements are never examined.
							return false;
						}
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) break;
			}
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[17]);
		}
	}

	/**
	 * Sets strings[16] only when the first element child of the first strings[10] descendant is a
	 * strings[9] element. Any other first child gives false, as does an empty justification.
	 */
	static boolean addDirectionJustify(Element theDirectionElement,
			String theDirectionJustify) {
		try {
			if ((theDirectionElement == null)
					|| (theDirectionJustify.length() == 0)) {
				return false;
			}
			NodeList dtsNodeList = theDirectionElement
			.getElementsByTagName(strings[10]);
			int dtsLength = dtsNodeList.getLength();
			for (int i = 0; i < dtsLength; i++) {
				Element dtsElement = (Element) dtsNodeList.item(i);
				NodeList dtsChildNodes = dtsElement.getChildNodes();
				int dtsChildLength = dtsChildNodes.getLength();
				for (int j = 0; j < dtsChildLength; j++) {
					Node myNode = dtsChildNodes.item(j);
					if (myNode.getNodeType() == Node.ELEMENT_NODE) {
						Element myElement = (Element) myNode;
						// Only strings[9] accepts the value; there is no set lookup as in
						// addDirectionHalign.
						if (myElement.getTagName().equals(strings[9])) {
							myElement.setAttribute(strings[16],
									theDirectionJustify);
							return true;
						} else {
							return false;
						}
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) break;
			}
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[79]);
		}
	}

	/**
	 * Sets strings[8] when the first element child is strings[9] or strings[7], and otherwise
	 * returns false; an empty alignment or a null element also gives false.
	 */
	static boolean addDirectionValign(Element theDirectionElement,
			String theDirectionValign) {
		try {
			if ((theDirectionElement == null)
					|| (theDirectionValign.length() == 0)) {
				return false;
			}
			NodeList dtsNodeList = theDirectionElement
			.getElementsByTagName(strings[10]);
			int dtsLength = dtsNodeList.getLength();
			for (int i = 0; i < dtsLength; i++) {
				Element dtsElement = (Element) dtsNodeList.item(i);
				NodeList dtsChildNodes = dtsElement.getChildNodes();
				int dtsChildLength = dtsChildNodes.getLength();
				for (int j = 0; j < dtsChildLength; j++) {
					Node myNode = dtsChildNodes.item(j);
					if (myNode.getNodeType() == Node.ELEMENT_NODE) {
						Element myElement = (Element) myNode;
						String tagName = myElement.getTagName();
						if (tagName.equals(strings[9])
								|| tagName.equals(strings[7])) {
							myElement.setAttribute(strings[8],
									theDirectionValign);
							return true;
						} else {
							return false;
						}
					}
					if (Version.alwaysFalse) break;
				}
				if (Version.alwaysFalse) break;
			}
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[6]);
		}
	}

	/**
	 * Converts an EVPU amount to output units by dividing by Position.defaultEvpuFactor and
	 * rounding to a whole number. It sets the attribute only when |evpus| reaches
	 * minimumThreshold.
	 */
	private static void addPositionFromEvpus(Element element, String attribute,
			double evpus, int minimumThreshold) {
		try {
			if (element == null) return;
			// With threshold 12, evpus 10 writes nothing and -12 is written. With threshold 0
			// every value except NaN passes, so a zero offset is still written.
			if (Math.abs(evpus) >= minimumThreshold)
				element.setAttribute(attribute, Long.toString(Math
						.round(evpus / Position.defaultEvpuFactor)));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[69]);
		}
	}

	/**
	 * Writes strings[39] with no threshold, so even 0 is recorded.
	 */
	static void addDefaultX(Element element, double evpus) {
		addPositionFromEvpus(element, strings[39], evpus, 0);
	}

	static void addDefaultY(Element element, double evpus) {
		addPositionFromEvpus(element, strings[45], evpus, 0);
	}

	static void addEndLength(Element element, double evpus) {
		addPositionFromEvpus(element, strings[49], evpus, 0);
	}

	static void addRelativeX(Element element, double evpus, int minimumThreshold) {
		addPositionFromEvpus(element, strings[38], evpus, minimumThreshold);
	}

	/**
	 * The default threshold of 12 drops small relative shifts; for example, evpus 11.9 adds
	 * nothing.
	 */
	static void addRelativeX(Element element, double evpus) {
		addPositionFromEvpus(element, strings[38], evpus, 12);
	}

	static void addRelativeY(Element element, double evpus, int minimumThreshold) {
		addPositionFromEvpus(element, strings[51], evpus, minimumThreshold);
	}

	/**
	 * Same 12-EVPU default as addRelativeX, applied to strings[51].
	 */
	static void addRelativeY(Element element, double evpus) {
		addPositionFromEvpus(element, strings[51], evpus, 12);
	}

	/**
	 * The four Bezier helpers have no threshold and write strings[0], strings[58], strings[78] and
	 * strings[50] respectively.
	 */
	static void addBezierX(Element element, double evpus) {
		addPositionFromEvpus(element, strings[0], evpus, 0);
	}

	static void addBezierY(Element element, double evpus) {
		addPositionFromEvpus(element, strings[58], evpus, 0);
	}

	static void addBezierX2(Element element, double evpus) {
		addPositionFromEvpus(element, strings[78], evpus, 0);
	}

	static void addBezierY2(Element element, double evpus) {
		addPositionFromEvpus(element, strings[50], evpus, 0);
	}

	/**
	 * US locale guarantees a dot as the decimal separator. This single instance is shared, and its
	 * maximum fraction digits persist between calls, so every formatting method sets them right
	 * before format.
	 */
	private final static NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

	/**
	 * Writes the font size into strings[102]. Absolute sizes are written unscaled as an integer;
	 * all others are scaled and formatted with one or two decimals.
	 */
	static void addFontSize(Element element, short fontSize, short efx, boolean withSysScaling) {
		try {
			if (element == null) {
				return;
			}
			if (Efx.isAbsolute(efx)) {
				element.setAttribute(strings[102], Integer.toString(fontSize));
				if (!Version.alwaysFalse) return;
			}
			// Page scaling always applies, and system scaling only when withSysScaling is set, so
			// 11 at a page factor of 0.75 gives 8.25.
			double fontSizeDouble = fontSize * Position.getPageScalingFactor();
			if (withSysScaling)
				fontSizeDouble *= Position.getSystemScalingFactor();
			// Quarter values keep two decimals because NumberFormat rounds half-even: 10.25 with
			// one digit would print "10.2". The rest are cut to one digit, so 10.8 prints "10.8"
			// and 12.0 prints "12".
			double decimals = fontSizeDouble - (int) fontSizeDouble;
			if (Pdk.almostEquals(decimals, 0.25) || Pdk.almostEquals(decimals, 0.75)) {
				formatter.setMaximumFractionDigits(2);
				if (Version.alwaysFalse)
					formatter.setMaximumFractionDigits(1);
			} else {
				formatter.setMaximumFractionDigits(1);
			}
			element.setAttribute(strings[102], formatter.format(fontSizeDouble));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[106]);
		}
	}

	/**
	 * Writes strings[3] and strings[4] with at most one decimal, so 3.14 becomes "3.1". If either
	 * length is zero or negative, neither attribute is written.
	 */
	static void addDashFormatting(Element theElement,
			double dashLength, double spaceLength) {
		try {
			if ((dashLength > 0) && (spaceLength > 0)) {
				formatter.setMaximumFractionDigits(1);
				theElement.setAttribute(strings[3], formatter.format(dashLength));
				theElement.setAttribute(strings[4], formatter.format(spaceLength));
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[5]);
		}
	}

	/**
	 * Stores spacing in thousandths as a decimal with up to two digits: 50 gives "0.05", -50 gives
	 * "-0.05", and 125 gives "0.12" because of half-even rounding. Zero is written as "0".
	 */
	static void addLetterSpacing(Element theElement, int spacing) {
		try {
			double currentLetterSpacing = spacing / 1000.0;
			formatter.setMaximumFractionDigits(2);
			theElement.setAttribute(strings[53], formatter.format(currentLetterSpacing));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[52]);
		}
	}

	/**
	 * Multiplies every strings[102] attribute that getAllWithAttr returns under scope by scaling,
	 * using the same one-or-two-decimal rule as addFontSize. For example, 9 at 1.25 gives "11.25"
	 * and 10 at 1.25 gives "12.5".
	 */
	static void scaleFontSize(Element scope, double scaling) {
		try {
			if (scope == null) {
				return;
			}
			Element[] elementArray = getAllWithAttr(scope, NULL_STRING, strings[102], NULL_STRING);
			for (Element element : elementArray) {
				double fontSizeNew = 0;
				try {
					fontSizeNew = Double.parseDouble(element.getAttribute(strings[102]))
							* scaling;
				} catch (NumberFormatException e) {
					// Attribute values that don't parse as a double are left unchanged, and the
					// loop moves on.
					continue;
				}
				double decimals = fontSizeNew - (int) fontSizeNew;
				if (Pdk.almostEquals(decimals, 0.25) || Pdk.almostEquals(decimals, 0.75)) {
					formatter.setMaximumFractionDigits(2);
					if (Version.alwaysFalse) formatter.setMaximumFractionDigits(1);
				} else {
					formatter.setMaximumFractionDigits(1);
				}
				element.setAttribute(strings[102], formatter.format(fontSizeNew));
				if (Version.alwaysFalse) break;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[101]);
		}
	}

	/**
	 * Sets three JVM-wide system properties from the string table, so they affect every later
	 * lookup of those properties in the whole process, in any thread.
	 */
	public static void setXercesProperties() {
		try {
			System.setProperty(strings[76], strings[74]);
			System.setProperty(strings[75], strings[71]);
			System.setProperty(strings[73], strings[70]);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[72]);
		}
	}

	// Strings are stored XOR-encoded; a single-character string gets an extra mask
	private static char[] toChars(String in) {
		// toCharArray returns a fresh array, so decode's in-place changes never touch the string
		// literal itself.
		char[] out = in.toCharArray();
		int length;
		do {
			length = out.length;
			// Every length other than 1, zero included, is returned unchanged. A one-character
			// array gets its single char XORed with 0x59 before decode applies its own key.
			if (length != 1) {
				return out;
			}
		} while (length == 0);
		out[0] ^= 0x59;
		return out;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, taken from index mod
	 * 5. For example, index 7 gives 7 % 5 = 2 and key 63. The result is interned, so equal strings
	 * share one instance.
	 */
	private static String decode(char[] ctext) {
		int i = 0;
		// The length guard comes first because the do-while body would otherwise index position 0
		// of an empty array.
		if (ctext.length > 0) do {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 89;
				break;
			}
			ctext[i] = (char) (ctext[i] ^ key);
			i++;
		} while (i < ctext.length);
		return new String(ctext).intern();
	}
}
