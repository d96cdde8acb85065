/*
 * Turns chord suffix data from the notation document reached through Pdk into XML harmony
 * elements, and builds new suffix records from such elements. An instance is loaded by one of the
 * loadFromFinale overloads. These normalize suffix text in checkSuffixName, resolve a chord name
 * through static tables (falling back to playback values), and then toXml writes a name element
 * followed by degree groups parsed out of that name. The reverse path runs through
 * computeSuffixString, which builds suffix text from a degree list, and createSuffix, which writes
 * that text glyph by glyph into new suffix records. The static layout, chord font and alignment
 * are shared by every instance and should be set before toXml, addXmlFont or createSuffix run.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.ChordFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles chord name parsing, suffix lookup and writing chord data out as XML.
 */
final class Harmony {
	/**
	 * Playback values of the chord; null until a load sets it. reset leaves it alone, so it keeps
	 * the last array set, and getValues needs a load that assigned it.
	 */
	private HarmArray values = null;
	/**
	 * Resolved chord name; empty means no match. A name may contain the marker held in
	 * exportStrings[34], followed by dash-separated degree groups that toXml parses.
	 */
	private String name = "";
	private String kindText = "";
	private String suffixName = "";
	/**
	 * Set by checkSuffixName when symbolPattern finds a match; toXml then marks the name element
	 * and skips the plain suffix text.
	 */
	private boolean useSymbols = false;
	private boolean parenthesesDegrees = false;
	private boolean bracketDegrees = false;
	private boolean stackDegrees = false;
	/**
	 * Cleared when the normalized suffix is in suffixNoDegreeSet; toXml then tags every degree
	 * group and suppresses the extra degree attributes.
	 */
	private boolean printDegrees = true;
	/**
	 * Set when the normalized suffix is in suffixPlusMinusSet; toXml then marks each degree whose
	 * third part is not "0".
	 */
	private boolean plusMinus = false;
	private boolean loadedFromSuffix = false;
	private final Pdk fx;
	private final Version version;
	/**
	 * Keyed by HarmArray content, so a freshly built array with the same values finds the stored
	 * name; this depends on HarmArray's equals and hashCode agreeing.
	 */
	private static final Map<HarmArray, String> valMap;
	private static final StringStringHashMap suffixMap;
	private static final StringStringHashMap defaultKindText;
	private static final StringStringHashMap defaultKindSymbols;
	private static final StringHashSet suffixNoDegreeSet;
	private static final StringHashSet suffixPlusMinusSet;
	private static final StringHashSet styleScandinavian;
	private static final StringHashSet styleGerman;
	private static Layout layout;
	private static DefaultFontPrefs chordFont;
	/**
	 * False only when the most recent setLayout or setChordFont call saw both layout and chordFont
	 * non-null and the fonts differed, so addXmlFont can dereference both whenever it is false.
	 */
	private static boolean chordFontMatchesWordFont;
	/**
	 * toXml maps 2 and 0 to alignment attributes; any other value adds no attribute.
	 */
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
	private static final String[] exportStrings;
	private static final String[] importStrings;

	static {
		// String tables indexed by position across the class: exportStrings serve the loading and
		// XML output path and its error messages, importStrings serve the degree-list input path.
		exportStrings = new String[] {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars(""))};
		importStrings = new String[] {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))};
		valMap = new HashMap<HarmArray, String>();
		suffixMap = new StringStringHashMap();
		defaultKindText = new StringStringHashMap();
		defaultKindSymbols = new StringStringHashMap();
		suffixNoDegreeSet = new StringHashSet();
		suffixPlusMinusSet = new StringHashSet();
		styleScandinavian = new StringHashSet();
		styleGerman = new StringHashSet();
		symbolPattern = Pattern.compile(decodeString(decodeChars("")));
		notMajorPattern = Pattern.compile(decodeString(decodeChars("")));
		majorPattern = Pattern.compile(decodeString(decodeChars("")));
		minorPattern = Pattern.compile(decodeString(decodeChars("")));
		augPattern = Pattern.compile(decodeString(decodeChars("")));
		dimPattern = Pattern.compile(decodeString(decodeChars("")));
		parenPattern = Pattern.compile(decodeString(decodeChars("")));
		bracketPattern = Pattern.compile(decodeString(decodeChars("")));
		whitespacePattern = Pattern.compile(decodeString(decodeChars("")));
	}

	/**
	 * Returns a fresh array from toCharArray, which decodeString then changes in place; inputs
	 * longer than one character pass through unchanged.
	 */
	private static char[] decodeChars(String s) {
		char[] c = s.toCharArray();
		// a single character is masked on its own
		if (c.length == 1)
			c[0] ^= 69;
		return c;
	}

	/**
	 * XORs each character with a mask picked by its position modulo 5, cycling 101, 9, 115, 15,
	 * 69; for example index 7 gives 7 % 5 = 2 and mask 115.
	 */
	private static String decodeString(char[] c) {
		for (int i = 0; i < c.length; i++) {
			switch (i % 5) {
				case 0:  c[i] ^= 101; break;
				case 1:  c[i] ^= 9; break;
				case 2:  c[i] ^= 115; break;
				case 3:  c[i] ^= 15; break;
				default: c[i] ^= 69; break;
			}
		}
		// Interning makes equal table entries share one instance.
		return new String(c).intern();
	}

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
	 * If both layout and chord font are present, the font comparison is stored and the method
	 * returns, unless Version.alwaysFalse is set; otherwise the flag becomes true, so addXmlFont
	 * writes nothing.
	 */
	public static void setLayout(Layout layout) {
		Harmony.layout = layout;
		if (layout != null && chordFont != null) {
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
			if (!Version.alwaysFalse) {
				return;
			}
		}
		chordFontMatchesWordFont = true;
	}

	public static DefaultFontPrefs getChordFont() {
		return chordFont;
	}

	/**
	 * Same recomputation as setLayout, so the two setters can be called in either order.
	 */
	public static void setChordFont(DefaultFontPrefs chordFont) {
		Harmony.chordFont = chordFont;
		if (layout != null && chordFont != null) {
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
			if (!Version.alwaysFalse) {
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
	 * Clears the text fields and flags for a new load; values is deliberately left as is.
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
	 * Builds the lookup key for suffixMap from suffixName. It strips whitespace, folds case,
	 * detects symbols, replaces the first major, minor, augmented or diminished spelling with a
	 * one-character mark, and removes a parenthesized or bracketed group. Along the way it sets
	 * useSymbols, parenthesesDegrees, bracketDegrees and possibly kindText.
	 */
	private String checkSuffixName() {
		boolean alwaysFalse = Version.alwaysFalse;
		try {
			String s = whitespacePattern.matcher(suffixName).replaceAll("");
			String origS = s;
			// Reads the first three code points, with 0 standing for a missing one; charCount
			// keeps the indexes right for supplementary characters, and charCount(0) is 1.
			int codePoint1 = s.length() > 0 ? s.codePointAt(0) : 0;
			int codePoint2Index = Character.charCount(codePoint1);
			int codePoint2 = s.length() > codePoint2Index ? s.codePointAt(codePoint2Index) : 0;
			int codePoint3Index = codePoint2Index + Character.charCount(codePoint2);
			int codePoint3 = s.length() > codePoint3Index ? s.codePointAt(codePoint3Index) : 0;
			// an 'M' in the first two characters keeps the case, except before a, i or j
			check_case: {
				// For example "Maj7" becomes "maj7" through the next check, while "M7" matches
				// none of the checks and keeps its capital, which keeps it apart from "m7".
				if (codePoint1 != 77 && codePoint2 != 77) {
					s = s.toLowerCase();
					if (!alwaysFalse) {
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
					if (!alwaysFalse) {
						break check_case;
					}
				}
				// Because && binds tighter than ||, this reads as (second is M and third is a, A,
				// i or I) or second is j or J.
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
			useSymbols = symbolPattern.matcher(s).find();
			// A bare "^" symbol is replaced by table entry 11 before the pattern replacements.
			if (useSymbols && s.equals("^")) {
				s = exportStrings[11];
			}
			int startSkip = -1;
			boolean found = false;
			// majorPattern is tried only when notMajorPattern finds nothing; otherwise found stays
			// false and no major replacement happens.
			Matcher m = notMajorPattern.matcher(s);
			if (!m.find()) {
				m = majorPattern.matcher(s);
				found = m.find();
			}
			// At most one of the four replacements applies, in the order major, minor, augmented,
			// diminished, and each replaces only its first match.
			check_minor: {
				if (found) {
					s = m.replaceFirst("^");
					if (!alwaysFalse) {
						break check_minor;
					}
				}
				m = minorPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("-");
					if (!alwaysFalse) {
						break check_minor;
					}
				}
				m = augPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("+");
					if (!alwaysFalse) {
						break check_minor;
					}
				}
				m = dimPattern.matcher(s);
				if (m.find()) {
					s = m.replaceFirst("°");
				}
			}
			// Brackets are checked only when no parenthesized group matched. startSkip is used
			// only as a found/not-found flag.
			m = parenPattern.matcher(s);
			parenthesesDegrees = m.find();
			check_paren: {
				if (parenthesesDegrees) {
					startSkip = m.start();
					s = m.replaceAll("");
					if (!alwaysFalse) {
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
			// Positions are looked up again in origS, which has its whitespace stripped but keeps
			// its case and spellings, because s has been rewritten. If the group starts at index
			// 4, kindText becomes the first four characters.
			if (startSkip >= 0) {
				int parStart = -1;
				Matcher pm = parenPattern.matcher(origS);
				check_paren: {
					if (pm.find()) {
						parStart = pm.start();
						if (!alwaysFalse) {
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
				// kindText is taken when there are no symbols or the first symbol lies after the
				// group; in the second case symbols are dropped. If a symbol matched in s but not
				// in origS, symbStart stays -1 and no kindText is taken.
				if (parStart >= 0 && (!useSymbols || symbStart > parStart)) {
					kindText = origS.substring(0, parStart);
					if (symbStart > parStart) {
						useSymbols = false;
					}
				}
			}
			return s;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, exportStrings[10]);
		}
	}

	/**
	 * Tries the suffix table first. On a miss it resets and looks up the playback record with the
	 * same id. Returns true only when a name was resolved through one of the two tables.
	 */
	private boolean loadFromSuffixOrPlayback(short id) {
		try {
			String s = checkSuffixName();
			boolean loadedFromMap = false;
			if (s.length() > 0) {
				name = suffixMap.get(s);
			}
			if (name.length() == 0) {
				// Saved because reset clears suffixName; it is restored only when no playback
				// record exists, since loadFromFinale(ChordPlayback) resets again.
				String origSuffixName = suffixName;
				reset();
				ChordPlayback chordPlayback = new ChordPlayback(fx);
				if (chordPlayback.load(id, (short)0)) {
					loadedFromMap = loadFromFinale(chordPlayback);
				} else {
					suffixName = origSuffixName;
				}
			} else {
				// These flags are only set after a hit in the suffix table.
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
			throw new DoletRuntimeException(e, exportStrings[9]);
		}
	}

	/**
	 * Wraps every playback value in a HarmArray and looks the array up in valMap. An empty record
	 * returns false and leaves values unchanged, and a miss leaves name empty.
	 */
	public boolean loadFromFinale(ChordPlayback chord) {
		try {
			reset();
			short[] all = chord.getAll(chord.getCmper());
			if (all.length <= 0) {
				return false;
			} else {
				values = new HarmArray(all);
				name = valMap.get(values);
				if (name != null) {
					return true;
				} else {
					name = "";
					return false;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, exportStrings[12]);
		}
	}

	/**
	 * Reads the suffix's full text and delegates, so a suffix-table miss can still resolve through
	 * the playback record with the same cmper.
	 */
	public boolean loadFromFinale(ChordSuffix suffix) {
		try {
			reset();
			suffixName = suffix.getAllInciString();
			return loadFromSuffixOrPlayback(suffix.getCmper());
		} catch (Exception e) {
			throw new DoletRuntimeException(e, exportStrings[12]);
		}
	}

	/**
	 * A positive id that loads a suffix is handled like a suffix. Otherwise a default triad is
	 * chosen, and the minor one differs only in its middle value (-9 versus -8). Both defaults
	 * report success and mark loadedFromSuffix.
	 */
	public boolean loadFromFinale(short id, boolean minor) {
		try {
			reset();
			boolean found = false;
			ChordSuffix suffix = new ChordSuffix(fx, version);
			if (id > 0) {
				found = suffix.load(id, (short)0);
			}
			if (found) {
				suffixName = suffix.getAllInciString(id);
				return loadFromSuffixOrPlayback(id);
			}
			if (minor) {
				// The minor branch returns here unless Version.alwaysFalse is set.
				values = new HarmArray(-12, -9, -5);
				if (!Version.alwaysFalse) {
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
			throw new DoletRuntimeException(e, exportStrings[8]);
		}
	}

	/**
	 * Adds the chord font attributes to the element when the chord font differs
	 * from the word font.
	 * 
	 * @param elem the element to receive the font attributes
	 */
	public static void addXmlFont(Element elem) {
		if (!chordFontMatchesWordFont) {
			layout.getWordFont().addFontAttributes(elem, Position.getPageAndSystemScalingFactor(), chordFont);
		}
	}

	/**
	 * Writes one name element and the font attributes, then appends one degree element for each
	 * group encoded after the marker in name. An empty name adds only the font attributes.
	 */
	public void toXml(Element xmlElem) {
		boolean alwaysFalse = Version.alwaysFalse;
		try {
			if (name.length() == 0) {
				addXmlFont(xmlElem);
				return;
			}
			if (parenthesesDegrees && suffixName.equals(exportStrings[23])) {
				name = exportStrings[20];
			}
			// The marker splits the base chord name from the encoded degree groups.
			int markerIdx = name.indexOf(exportStrings[34]);
			Document doc = xmlElem.getOwnerDocument();
			String baseName;
			check_base: {
				if (markerIdx < 0) {
					baseName = name;
					if (!alwaysFalse) {
						break check_base;
					}
				}
				// A marker at index 0 leaves no base name, so only the font is written.
				if (markerIdx <= 0) {
					addXmlFont(xmlElem);
					return;
				}
				baseName = name.substring(0, markerIdx);
				if (alwaysFalse) {
					addXmlFont(xmlElem);
					return;
				}
			}
			Element nameElem = DomTools.createTextElement(doc, exportStrings[5], baseName);
			check_align: {
				if (chordHAlign == 2) {
					nameElem.setAttribute(exportStrings[26], exportStrings[33]);
					if (!alwaysFalse) {
						break check_align;
					}
				}
				if (chordHAlign == 0) {
					nameElem.setAttribute(exportStrings[26], exportStrings[37]);
				}
			}
			// Without degree groups, the whole bracketed or parenthesized suffix text becomes the
			// kind text.
			if ((parenthesesDegrees || bracketDegrees) && markerIdx < 0) {
				kindText = suffixName;
			}
			check_text: {
				// The two base names from entries 31 and 18 skip the symbol, kind-text and bracket
				// attributes; the code in the next block only disables symbols for entry 18.
				if (!baseName.equals(exportStrings[31]) && !baseName.equals(exportStrings[18])) {
					if (useSymbols) {
						nameElem.setAttribute(exportStrings[7], exportStrings[4]);
					}
					check_kind: {
						if (kindText.length() > 0) {
							DomTools.setTextAttribute(nameElem, exportStrings[6], kindText, false);
							if (!alwaysFalse) {
								break check_kind;
							}
						}
						// Falls back to the raw suffix text when there is no kind text, no symbol
						// use, and either no degree groups or degrees are not printed.
						if ((markerIdx < 0 || !printDegrees) && !useSymbols) {
							DomTools.setTextAttribute(nameElem, exportStrings[6], suffixName, true);
						}
					}
					// The parentheses attribute wins over the bracket attribute, and either is
					// written only when degree groups exist.
					if (parenthesesDegrees && markerIdx >= 0) {
						nameElem.setAttribute(exportStrings[2], exportStrings[4]);
						if (!alwaysFalse) {
							break check_text;
						}
					}
					if (!bracketDegrees || markerIdx < 0) {
						break check_text;
					}
					nameElem.setAttribute(exportStrings[1], exportStrings[4]);
					if (!alwaysFalse) {
						break check_text;
					}
				}
				if (baseName.equals(exportStrings[18])) {
					useSymbols = false;
				}
				if (!useSymbols && (markerIdx < 0 || !printDegrees) && suffixName.length() > 0) {
					DomTools.setTextAttribute(nameElem, exportStrings[6], suffixName, true);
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
			// Ends through the return once the last group, which has no dash after its third part,
			// is written. A missing dash in the first or second part makes substring throw, and
			// the catch wraps that error.
			do {
				if (lastGroup) {
					return;
				}
				int endIdx = name.indexOf("-", startIdx);
				String firstPart = name.substring(startIdx, endIdx);
				startIdx = endIdx + 1;
				endIdx = name.indexOf("-", startIdx);
				String secondPart = name.substring(startIdx, endIdx);
				startIdx = endIdx + 1;
				// the third part may itself start with a dash
				endIdx = name.indexOf("-", startIdx + 1);
				String thirdPart;
				if (endIdx < 0) {
					thirdPart = name.substring(startIdx);
					lastGroup = true;
					if (alwaysFalse) {
						thirdPart = name.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
					}
				} else {
					thirdPart = name.substring(startIdx, endIdx);
					startIdx = endIdx + 1;
				}
				// Children are appended in the order second, third, first, not in their parse
				// order.
				Element groupElem = doc.createElement(exportStrings[3]);
				if (!printDegrees) {
					groupElem.setAttribute(exportStrings[28], exportStrings[19]);
				}
				Element secondElem = DomTools.createTextElement(doc, exportStrings[25], secondPart);
				if (printDegrees && secondPart.equals("3") && firstPart.equals(exportStrings[35]) && suffixName.contains(exportStrings[32])) {
					secondElem.setAttribute(exportStrings[6], exportStrings[32]);
				}
				groupElem.appendChild(secondElem);
				Element thirdElem = DomTools.createTextElement(doc, exportStrings[17], thirdPart);
				if (printDegrees && !thirdPart.equals("0") && plusMinus) {
					thirdElem.setAttribute(exportStrings[36], exportStrings[4]);
				}
				groupElem.appendChild(thirdElem);
				Element firstElem = DomTools.createTextElement(doc, exportStrings[30], firstPart);
				check_attr: {
					if (printDegrees) {
						// When this condition holds, every path leaves the block, so the check on
						// "9" below is skipped. An entry-22 match after index 0 takes precedence
						// over entry 24.
						if (secondPart.equals("3") && firstPart.equals(exportStrings[35]) && suffixName.contains(exportStrings[19])) {
							if (suffixName.indexOf(exportStrings[22]) > 0) {
								firstElem.setAttribute(exportStrings[6], exportStrings[29]);
								if (!alwaysFalse) {
									break check_attr;
								}
							}
							if (suffixName.indexOf(exportStrings[24]) <= 0) {
								break check_attr;
							}
							firstElem.setAttribute(exportStrings[6], exportStrings[19]);
							if (!alwaysFalse) {
								break check_attr;
							}
						}
						// Writes an empty attribute value for this single combination.
						if (secondPart.equals("9") && firstPart.equals(exportStrings[27]) && suffixName.equals(exportStrings[23])) {
							firstElem.setAttribute(exportStrings[6], "");
						}
					}
				}
				groupElem.appendChild(firstElem);
				xmlElem.appendChild(groupElem);
			} while (!alwaysFalse);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, exportStrings[21]);
		}
	}

	/**
	 * Rebuilds suffix text from a degree list: a kind symbol, or else the kind text, followed by
	 * the suffix strings of the printed degrees, wrapped in parentheses or brackets as the kind's
	 * attributes say. A null list or a missing kind element gives "".
	 */
	public static String computeSuffixString(Element degreelist) {
		try {
			if (degreelist == null)
				return "";
			Element kind = DomTools.getFirstChild(degreelist, importStrings[5]);
			if (kind == null)
				return "";

			String stext = "";

			// get kind symbol, if any
			if (kind.getAttribute(importStrings[7]).equals(importStrings[4]))
				stext = defaultKindSymbols.get(DomTools.getText(kind));

			// if symbol, add parentheses if needed
			if (kind.hasAttribute(importStrings[6])) {
				// A symbol longer than one character keeps only its first character before the
				// added text; for example "ab" with "x" gives "ax", and an empty symbol gives just
				// "x".
				String paren = kind.getAttribute(importStrings[6]);
				if (paren.length() > 0) {
					if (stext.length() > 1) {
						stext = stext.substring(0, 1)+paren;
					} else {
						stext += paren;
					}
				}
			}

			// get kind text instead of symbol, if needed
			boolean used_kind_text = false;
			// Text is used only when no symbol text came out. Non-empty added text counts as a
			// symbol, so it prevents this fallback.
			if (stext.length() == 0) {
				stext = defaultKindText.get(DomTools.getText(kind));
				used_kind_text = true;
			}

			StringBuffer degreeStrings = new StringBuffer("");
			// getElementsByTagName finds matching descendants at any depth, in document order.
			org.w3c.dom.NodeList degrees = degreelist.getElementsByTagName(importStrings[3]);
			int ndegrees = degrees.getLength();
			if (ndegrees > 0) {
				Degree[] degree = new Degree[ndegrees];
				for (int i=0; i<ndegrees; ++i) {
					degree[i] = new Degree((Element)degrees.item(i));
					if (degree[i].isPrintObject())
						degreeStrings.append(degree[i].toSuffixString());
				}
			}
			if (degreeStrings.length() == 0)
				return stext;

			if (used_kind_text == true) {
				// chop any trailing parentheses
				int i = stext.indexOf('(');
				if (i > 0)
					stext = stext.substring(0, i);
			}

			// The parentheses attribute is checked before the bracket attribute.
			if (kind.getAttribute(importStrings[2]).equals(importStrings[4]))
				return stext+'('+degreeStrings.toString()+')';
			if (kind.getAttribute(importStrings[1]).equals(importStrings[4]))
				return stext+'['+degreeStrings.toString()+']';
			return stext+degreeStrings.toString();

		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, importStrings[0]);
		}
	}

	/**
	 * Writes the suffix text into new records, one glyph per code point, or one glyph for the
	 * whole string when the chord font names it. Entries after the first are chained to the first
	 * record's cmper. Returns that cmper, or -1 when nothing was created. Requires chordFont to be
	 * set.
	 */
	public static short createSuffix(Pdk fx, Element degreelist,
		Version fin_version) {
		try {
			String stext = computeSuffixString(degreelist);
			// Older versions take the symbol as a native short through setSymbolNative.
			boolean old_style = fin_version.LT(Version.FIN_2012);
			int n = stext.length();
			ChordSuffix suffix = new ChordSuffix(fx, fin_version);
			MusicFont mfont = MusicFont.getFont(fx, chordFont.getFontName());
			ChordFont cfont = ChordFont.getFont(fx, chordFont.getFontName());
			boolean try_music_font_second_time =
				(mfont != null && !MusicFont.hasFont(chordFont.getFontName()));
			boolean try_chord_font_named_symbols =
				(cfont != null);
			short other_font_id = chordFont.getFont();
			boolean has_jazz_symbols = false;
			// If stripping changes the text, it contains jazz symbols, and the code switches to
			// the font named by entry 15 together with its font number.
			if (chordFont.getFontName().equals(importStrings[13]))
				has_jazz_symbols =
					(!MusicText.stripJazzText(stext).equals(stext));
			else if (chordFont.getFontName().equals(importStrings[16]))
				has_jazz_symbols =
					(!MusicText.stripJazzTextExtended(stext).equals(stext));
			if (has_jazz_symbols) {
				// fall back to another chord font and its font number
				cfont = ChordFont.getFont(fx, importStrings[15]);
				try_chord_font_named_symbols = (cfont != null);
				if (try_chord_font_named_symbols)
					other_font_id = FontInfo.fontNameToNum(fx, fin_version,
						importStrings[15]);
			}
			short xdisp = 0;
			short cmper = -1;
			boolean next_is_b = false;
			boolean next_is_s = false;
			boolean whole_string = false;
			for (int i = 0; i < n;
				i += Character.charCount(stext.codePointAt(i))) {
				int code_point = stext.codePointAt(i);
				int symbol = code_point;
				short nmper = (short)symbol;
				boolean special = false;
				// Only one source of glyphs applies per run: the music font first, then the named
				// chord-font symbols, and only when neither applies, the '^' and '-' specials.
				if (try_music_font_second_time) {
					// Takes one UTF-16 unit, not the whole code point the loop steps over.
					String next_sym = stext.substring(i, i+1);
					if (mfont.hasChordSymbol(next_sym)) {
						symbol = mfont.getChordSymbol(next_sym);
						if (old_style)
							nmper = (short)symbol;
					}
				} else if (try_chord_font_named_symbols) {
					if (i == 0 && cfont.hasChordSymbol(stext)) {
						// entire string is defined in this font by name
						symbol = cfont.getChordSymbol(stext);
						if (old_style)
							nmper = (short)symbol;
						// Set only at i == 0; it makes the loop stop after this first entry.
						whole_string = true;
					} else {
						String next_sym = stext.substring(i, i+1);
						if (cfont.hasChordSymbol(next_sym)) {
							symbol = cfont.getChordSymbol(next_sym);
							if (old_style)
								nmper = (short)symbol;
						}
					}
				} else if (code_point == '^') {
					special = true;
					symbol = ChordSuffix.TRIANGLE;
					if (old_style)
						nmper = (short)symbol;
				} else if (code_point == '-') {
					special = true;
					symbol = '-';
					if (old_style)
						nmper = (short)symbol;
				}
				if (old_style) {
					suffix.setSymbolNative(nmper);
				} else {
					suffix.setSymbol(symbol);
				}
				suffix.setXdisp(xdisp);
				// Specials are drawn at double size in font 0, raised by their own size.
				if (special) {
					suffix.setSize((short)(chordFont.getSize()*2));
					suffix.setFont((short)0);
					suffix.setYdisp(suffix.getSize());
				} else {
					suffix.setSize(chordFont.getSize());
					suffix.setFont(other_font_id);
					suffix.setYdisp((short)0);
				}
				suffix.setEfx(chordFont.getEfx());
				// The flag comes from the previous character. For "b9": the 'b' only sets
				// next_is_b and creates nothing, then '9' is created with FLAT and resets the
				// state. In "bb", the second 'b' is written flagged.
				short flag = 0;
				if (next_is_b)
					flag = ChordSuffix.FLAT;
				else if (next_is_s)
					flag = ChordSuffix.SHARP;
				suffix.setFlag(flag);
				if (i < n-1 && !next_is_s && !next_is_b) {
					if (code_point == 'b')
						next_is_b = true;
					else if (code_point == '#')
						next_is_s = true;
				} else {
					next_is_b = false;
					next_is_s = false;
				}
				if (!next_is_b && !next_is_s) {
					boolean ok = false;
					// A new record starts at i == 0, or at i == 1 after a deferred flag character;
					// later entries extend it. A failed create ends the loop.
					if (i == 0 || (flag != 0 && i == 1)) {
						ok = suffix.create((short)-1, (short)-1);
						if (ok)
							cmper = suffix.getCmper();
					} else {
						ok = suffix.create(cmper, (short)-1);
					}
					if (!ok)
						break;
					// Advances the x position by the entry's size times 3 for M or m, times 1 for
					// i, times 4 for flagged glyphs and times 2 otherwise. At size 10, "m7" places
					// 7 at 30.
					if (code_point == 'M' || code_point == 'm')
						xdisp += suffix.getSize()*3;
					else if (code_point == 'i')
						xdisp += suffix.getSize();
					else if (flag != 0)
						xdisp += suffix.getSize()*4;
					else
						xdisp += suffix.getSize()*2;
				}
				if (whole_string)
					break;
			}
			return cmper;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, importStrings[14]);
		}
	}

	/**
	 * Immutable int array with value equality, used as the key of valMap.
	 */
	private final static class HarmArray {
		HarmArray(int value) {
			values = new int[1];
			values[0] = value;
		}

		/**
		 * Widens each short into an int, so a copy of the playback data is held.
		 */
		HarmArray(short[] values) {
			this.values = new int[values.length];
			for (int i = 0; i < values.length; i++)
				this.values[i] = (int)values[i];
		}

		HarmArray(int value1, int value2) {
			values = new int[2];
			values[0] = value1;
			values[1] = value2;
		}

		HarmArray(int value1, int value2, int value3) {
			values = new int[3];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
		}

		HarmArray(int value1, int value2, int value3, int value4) {
			values = new int[4];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
			values[3] = value4;
		}

		HarmArray(int value1, int value2, int value3, int value4,
			int value5) {
			values = new int[5];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
			values[3] = value4;
			values[4] = value5;
		}

		HarmArray(int value1, int value2, int value3, int value4, int value5,
			int value6) {
			values = new int[6];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
			values[3] = value4;
			values[4] = value5;
			values[5] = value6;
		}

		HarmArray(int value1, int value2, int value3, int value4, int value5,
			int value6, int value7) {
			values = new int[7];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
			values[3] = value4;
			values[4] = value5;
			values[5] = value6;
			values[6] = value7;
		}

		HarmArray(int value1, int value2, int value3, int value4, int value5,
			int value6, int value7, int value8) {
			values = new int[8];
			values[0] = value1;
			values[1] = value2;
			values[2] = value3;
			values[3] = value4;
			values[4] = value5;
			values[5] = value6;
			values[6] = value7;
			values[7] = value8;
		}

		/**
		 * Returns a copy, so callers can't change a key already stored in valMap.
		 */
		public int[] getValues() {
			int[] out = new int[values.length];
			System.arraycopy(values, 0, out, 0, values.length);
			return out;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			HarmArray that = (HarmArray)o;
			if (!java.util.Arrays.equals(values, that.values))
				return false;
			return true;
		}

		/**
		 * Starts from the length and folds each value as 29 * result + value. For example (-12,
		 * -8, -5) gives 3, 75, 2167, then 62838. Equal arrays always give the same hash, which
		 * matches equals.
		 */
		@Override
		public int hashCode() {
			int result = values.length;
			for (int value: values)
				result = 29 * result + value;
			return result;
		}

		private final int[] values;
	}
}
