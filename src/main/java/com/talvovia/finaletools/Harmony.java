package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles chord name parsing, suffix lookup and writing chord data out as XML.
 */
final class Harmony {
	private HarmArray values = null;
	private String name = "";
	private String kindText = "";
	private String suffixName = "";
	private boolean useSymbols = false;
	private boolean parenthesesDegrees = false;
	private boolean bracketDegrees = false;
	private boolean stackDegrees = false;
	private boolean printDegrees = true;
	private boolean plusMinus = false;
	private boolean loadedFromSuffix = false;
	private final Pdk fx;
	private final Version version;
	private static final Map<HarmArray, String> valMap;
	private static final StringStringHashMap suffixMap;
	private static final StringHashSet suffixNoDegreeSet;
	private static final StringHashSet suffixPlusMinusSet;
	private static final StringHashSet styleScandinavian;
	private static final StringHashSet styleGerman;
	private static Layout layout;
	private static DefaultFontPrefs chordFont;
	private static boolean chordFontMatchesWordFont;
	private static short chordHAlign;
	private static final Pattern symbolPattern;
	private static final Pattern notMajorPattern;
	private static final Pattern majorPattern;
	private static final Pattern minorPattern;
	private static final Pattern augPattern;
	private static final Pattern dimPattern;
	private static final Pattern parenPattern;
	private static final Pattern bracketPattern;
	private static final Pattern whitespacePattern;
	private static final String[] z;

	Harmony(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getSuffixName() {
		return suffixName;
	}

	/**
	 * Throws NullPointerException until a load has built a HarmArray.
	 */
	public int[] getValues() {
		return values.getValues();
	}

	public boolean isLoadedFromSuffix() {
		return loadedFromSuffix;
	}

	public static Layout getLayout() {
		return layout;
	}

	/**
	 * Both setters recompute the match, so the comparison is right whichever of layout and chord
	 * font is set last; with either missing the fonts count as matching.
	 */
	public static void setLayout(Layout layout) {
		Harmony.layout = layout;
		if (layout != null && chordFont != null) {
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
			if (!Version.z) {
				return;
			}
		}
		chordFontMatchesWordFont = true;
	}

	public static DefaultFontPrefs getChordFont() {
		return chordFont;
	}

	public static void setChordFont(DefaultFontPrefs chordFont) {
		Harmony.chordFont = chordFont;
		if (layout != null && chordFont != null) {
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
			if (!Version.z) {
				return;
			}
		}
		chordFontMatchesWordFont = true;
	}

	public static short getChordHAlign() {
		return chordHAlign;
	}

	public static void setChordHAlign(short chordHAlign) {
		Harmony.chordHAlign = chordHAlign;
	}

	public static boolean isGermanStyle(String style) {
		return styleGerman.contains(style);
	}

	public static boolean isScandinavianStyle(String style) {
		return styleScandinavian.contains(style);
	}

	/**
	 * values is not cleared, so getValues keeps reporting the last array that was loaded.
	 */
	private void reset() {
		name = "";
		suffixName = "";
		kindText = "";
		useSymbols = false;
		parenthesesDegrees = false;
		bracketDegrees = false;
		stackDegrees = false;
		printDegrees = true;
		plusMinus = false;
		loadedFromSuffix = false;
	}

	/**
	 * Normalizes suffixName into a lookup key (whitespace removed, case folded, kind words turned
	 * into ^, -, + or °, and the first parenthesis or bracket group removed) and sets useSymbols,
	 * parenthesesDegrees, bracketDegrees and kindText as side effects.
	 */
	private String checkSuffixName() {
		boolean flag = Version.z;
		try {
			String origSuffixName = suffixName;
			String s = whitespacePattern.matcher(origSuffixName).replaceAll("");
			String origS = s;
			// Missing characters read as 0, which matches none of the letters below, so a suffix
			// that is empty or one or two code points long needs no special case.
			int codePoint1 = s.length() > 0 ? s.codePointAt(0) : 0;
			int copePoint2size = Character.charCount(codePoint1);
			int codePoint2 = s.length() > copePoint2size ? s.codePointAt(copePoint2size) : 0;
			int copePoint3size = copePoint2size + Character.charCount(codePoint2);
			int codePoint3 = s.length() > copePoint3size ? s.codePointAt(copePoint3size) : 0;
			// an 'M' in the first two characters keeps the case, except before a, i or j
			check_case: {
				if (codePoint1 != 77 && codePoint2 != 77) {
					s = s.toLowerCase();
					if (!flag) {
						break check_case;
					}
				}
				if (codePoint1 == 77
						&& (codePoint2 == 97
								|| codePoint2 == 65
								|| codePoint2 == 105
								|| codePoint2 == 73
								|| codePoint2 == 106
								|| codePoint2 == 74)) {
					s = s.toLowerCase();
					if (!flag) {
						break check_case;
					}
				}
				if (codePoint2 == 77
						&& (codePoint3 == 97
								|| codePoint3 == 65
								|| codePoint3 == 105
								|| codePoint3 == 73)
						|| codePoint2 == 106
						|| codePoint2 == 74) {
					s = s.toLowerCase();
				}
			}
			// Symbols are detected after case folding, so an upper-case and a lower-case spelling
			// give the same result.
			useSymbols = symbolPattern.matcher(s).find();
			if (useSymbols && s.equals("^")) {
				s = z[11];
			}
			int startSkip = -1;
			boolean found = false;
			// The major form is tried only when notMajorPattern finds nothing, so a suffix it
			// matches never becomes ^.
			Matcher m = notMajorPattern.matcher(s);
			if (!m.find()) {
				m = majorPattern.matcher(s);
				found = m.find();
			}
			check_minor: {
				if (found) {
					s = m.replaceFirst("^");
					if (!flag) {
						break check_minor;
					}
				}
				m = minorPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("-");
					if (!flag) {
						break check_minor;
					}
				}
				m = augPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("+");
					if (!flag) {
						break check_minor;
					}
				}
				m = dimPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("°");
				}
			}
			// startSkip is a position in the altered string and only serves as a found marker; the
			// real offset is looked up again in origS below.
			m = parenPattern.matcher(s);
			parenthesesDegrees = m.find();
			check_paren: {
				if (parenthesesDegrees) {
					startSkip = m.start();
					s = m.replaceAll("");
					if (!flag) {
						break check_paren;
					}
				}
				m = bracketPattern.matcher(s);
				bracketDegrees = m.find();
				if (bracketDegrees) {
					startSkip = m.start();
					s = m.replaceAll("");
				}
			}
			if (startSkip >= 0) {
				int parStart = -1;
				// The patterns are rerun on origS because case folding and kind replacement change
				// the length of s, so offsets in s do not point into the original text.
				Matcher pm = parenPattern.matcher(origS);
				check_paren: {
					if (pm.find()) {
						parStart = pm.start();
						if (!flag) {
							break check_paren;
						}
					}
					pm = bracketPattern.matcher(origS);
					if (pm.find()) {
						parStart = pm.start();
					}
				}
				int symbStart = -1;
				if (useSymbols) {
					pm = symbolPattern.matcher(origS);
					if (pm.find()) {
						symbStart = pm.start();
					}
				}
				// The raw text before the group becomes kindText only when no symbol comes before
				// the group; a symbol found after the group turns useSymbols off.
				if (parStart >= 0 && (!useSymbols || symbStart > parStart)) {
					kindText = origS.substring(0, parStart);
					if (symbStart > parStart) {
						useSymbols = false;
					}
				}
			}
			return s;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[10]);
		}
	}

	/**
	 * Tries the suffix map first and falls back to the playback intervals stored under id when the
	 * key is empty or not found.
	 */
	private boolean loadFromSuffixOrPlayback(short id) {
		try {
			String s = checkSuffixName();
			boolean loadedFromMap = false;
			if (s.length() > 0) {
				name = suffixMap.get(s);
			}
			if (name.length() == 0) {
				// reset() clears suffixName, so it is saved here and put back only when no
				// playback data exists.
				String origSuffixName = suffixName;
				reset();
				ChordPlayback chordPlayback = new ChordPlayback(fx);
				if (chordPlayback.load(id, (short)0)) {
					loadedFromMap = loadFromFinale(chordPlayback);
				} else {
					suffixName = origSuffixName;
				}
			} else {
				if (suffixNoDegreeSet.contains(s)) {
					printDegrees = false;
				}
				if (suffixPlusMinusSet.contains(s)) {
					plusMinus = true;
				}
				loadedFromSuffix = true;
				loadedFromMap = true;
			}
			return loadedFromMap;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[9]);
		}
	}

	public boolean loadFromFinale(ChordPlayback chord) {
		try {
			reset();
			short[] all = chord.getAll(chord.getCmper());
			if (all.length <= 0) {
				return false;
			} else {
				values = new HarmArray(all);
				// The lookup relies on HarmArray comparing by content, because the key is a fresh
				// array built from the playback data.
				name = valMap.get(values);
				if (name != null) {
					return true;
				} else {
					name = "";
					return false;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[12]);
		}
	}

	public boolean loadFromFinale(ChordSuffix suffix) {
		try {
			reset();
			suffixName = suffix.getAllInciString();
			return loadFromSuffixOrPlayback(suffix.getCmper());
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[12]);
		}
	}

	public boolean loadFromFinale(short id, boolean minor) {
		try {
			reset();
			boolean found = false;
			ChordSuffix suffix = new ChordSuffix(fx, version);
			// An id of 0 or less skips the suffix load and falls through to a plain triad.
			if (id > 0) {
				found = suffix.load(id, (short)0);
			}
			if (found) {
				suffixName = suffix.getAllInciString(id);
				return loadFromSuffixOrPlayback(id);
			}
			if (minor) {
				// The minor and major triads differ only in the middle value, -9 against -8, a
				// third one semitone lower.
				values = new HarmArray(-12, -9, -5);
				if (!Version.z) {
					name = valMap.get(values);
					loadedFromSuffix = true;
					return true;
				}
			}
			values = new HarmArray(-12, -8, -5);
			name = valMap.get(values);
			loadedFromSuffix = true;
			return true;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[8]);
		}
	}

	/**
	 * Adds the chord font attributes to the element when the chord font differs
	 * from the word font.
	 * 
	 * @param elem the element to receive the font attributes
	 */
	public static void addXmlFont(Element elem) {
		// Font attributes are written only when the chord font differs from the word font, so
		// matching fonts add nothing.
		if (!chordFontMatchesWordFont) {
			double segRelScale = Position.getPageAndSystemScalingFactor();
			layout.getWordFont().addFontAttributes(elem, segRelScale, chordFont);
		}
	}

	public void loadXml(Element xmlElem) {
		boolean flag = Version.z;
		try {
			if (name.length() == 0) {
				addXmlFont(xmlElem);
				return;
			}
			if (parenthesesDegrees && suffixName.equals(z[23])) {
				name = z[20];
			}
			int markerIdx = name.indexOf(z[34]);
			Document doc = xmlElem.getOwnerDocument();
			String baseName;
			check_base: {
				if (markerIdx < 0) {
					baseName = name;
					if (!flag) {
						break check_base;
					}
				}
				// A marker at index 0 leaves no base name, so only the font attributes are
				// written.
				if (markerIdx <= 0) {
					addXmlFont(xmlElem);
					return;
				}
				baseName = name.substring(0, markerIdx);
				if (flag) {
					addXmlFont(xmlElem);
					return;
				}
			}
			Element nameElem = DomTools.createTextElement(doc, z[5], baseName);
			check_align: {
				if (chordHAlign == 2) {
					nameElem.setAttribute(z[26], z[33]);
					if (!flag) {
						break check_align;
					}
				}
				if (chordHAlign == 0) {
					nameElem.setAttribute(z[26], z[37]);
				}
			}
			// With degrees in brackets but no marker in the name, the whole suffix is used as the
			// kind text.
			if ((parenthesesDegrees || bracketDegrees) && markerIdx < 0) {
				kindText = suffixName;
			}
			check_text: {
				if (!baseName.equals(z[31]) && !baseName.equals(z[18])) {
					if (useSymbols) {
						nameElem.setAttribute(z[7], z[4]);
					}
					check_kind: {
						if (kindText.length() > 0) {
							DomTools.setTextAttribute(nameElem, z[6], kindText, false);
							if (!flag) {
								break check_kind;
							}
						}
						if ((markerIdx < 0 || !printDegrees) && !useSymbols) {
							DomTools.setTextAttribute(nameElem, z[6], suffixName, true);
						}
					}
					if (parenthesesDegrees && markerIdx >= 0) {
						nameElem.setAttribute(z[2], z[4]);
						if (!flag) {
							break check_text;
						}
					}
					if (!bracketDegrees || markerIdx < 0) {
						break check_text;
					}
					nameElem.setAttribute(z[1], z[4]);
					if (!flag) {
						break check_text;
					}
				}
				if (baseName.equals(z[18])) {
					useSymbols = false;
				}
				if (!useSymbols && (markerIdx < 0 || !printDegrees) && suffixName.length() > 0) {
					DomTools.setTextAttribute(nameElem, z[6], suffixName, true);
				}
			}
			xmlElem.appendChild(nameElem);
			addXmlFont(xmlElem);
			if (markerIdx < 0) {
				return;
			}
			// after the marker come groups of three dash-separated parts
			int startIdx = markerIdx + 9;
			boolean lastGroup = false;
			do {
				if (lastGroup) {
					return;
				}
				// Each group is first-second-third, but the elements are appended in the order
				// second, third, first.
				int endIdx = name.indexOf("-", startIdx);
				String firstPart = name.substring(startIdx, endIdx);
				startIdx = endIdx + 1;
				endIdx = name.indexOf("-", startIdx);
				String secondPart = name.substring(startIdx, endIdx);
				startIdx = endIdx + 1;
				// the third part may itself start with a dash
				endIdx = name.indexOf("-", startIdx + 1);
				String thirdPart;
				// With no dash left, the rest of the name is the last third part and the loop ends
				// on the next pass.
				if (endIdx < 0) {
					thirdPart = name.substring(startIdx);
					lastGroup = true;
					if (flag) {
						thirdPart = name.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
					}
				} else {
					thirdPart = name.substring(startIdx, endIdx);
					startIdx = endIdx + 1;
				}
				Element groupElem = doc.createElement(z[3]);
				if (!printDegrees) {
					groupElem.setAttribute(z[28], z[19]);
				}
				Element secondElem = DomTools.createTextElement(doc, z[25], secondPart);
				if (printDegrees && secondPart.equals("3") && firstPart.equals(z[35]) && suffixName.contains(z[32])) {
					secondElem.setAttribute(z[6], z[32]);
				}
				groupElem.appendChild(secondElem);
				Element thirdElem = DomTools.createTextElement(doc, z[17], thirdPart);
				// A third part of "0" never gets the plus-minus attribute.
				if (printDegrees && !thirdPart.equals("0") && plusMinus) {
					thirdElem.setAttribute(z[36], z[4]);
				}
				groupElem.appendChild(thirdElem);
				Element firstElem = DomTools.createTextElement(doc, z[30], firstPart);
				check_attr: {
					if (printDegrees) {
						if (secondPart.equals("3") && firstPart.equals(z[35]) && suffixName.contains(z[19])) {
							if (suffixName.indexOf(z[22]) > 0) {
								firstElem.setAttribute(z[6], z[29]);
								if (!flag) {
									break check_attr;
								}
							}
							if (suffixName.indexOf(z[24]) <= 0) {
								break check_attr;
							}
							firstElem.setAttribute(z[6], z[19]);
							if (!flag) {
								break check_attr;
							}
						}
						if (secondPart.equals("9") && firstPart.equals(z[27]) && suffixName.equals(z[23])) {
							firstElem.setAttribute(z[6], "");
						}
					}
				}
				groupElem.appendChild(firstElem);
				xmlElem.appendChild(groupElem);
			} while (!flag);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, z[21]);
		}
	}
}
