/*
 * Represents one stored text record reached through Pdk, with its font, style and encoding fields,
 * and turns its caret-command markup into plain text or DOM elements. load, previous, next,
 * create, save and delete pass the instance to fx, which fills or stores it. toString walks the
 * text, copying runs between carets, resolving insert commands through insertValue from static
 * header and file-info texts, and handing other commands to fx.parseCaretCommand, which can change
 * the current font. toNameDisplay does the same walk but also splits accidental commands into
 * separate elements. Static fields shared by all instances hold the inserted texts, their
 * encodings, the page count, the save version and the layout. setLayout must be called before
 * toNameDisplay emits a text element.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringStringHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class RawText
{
	/**
	 * Number of the record this instance holds; load compares a requested number against it to
	 * decide whether scoreExpressionDependent is kept.
	 */
	private short rawTextNumber;
	private String text;
	/**
	 * Shared by all instances; starts at 30, and at 30 or more toNameDisplay marks text elements
	 * whose content holds whitespace with an extra attribute.
	 */
	private static int saveVersion;
	/**
	 * Filled by insertValue as credit inserts are resolved, and emptied by load, previous and next
	 * so it only reflects the current record's parse.
	 */
	private final HashSet<String> creditTypes;
	/**
	 * Starts as STRINGS[23]; constructors replace it with fx's Unicode encoding from FIN_2012 on,
	 * and below that version the parse loops can replace it when the font changes.
	 */
	private String encoding;
	private short font;
	private short size;
	private short efx;
	private int red;
	private int green;
	private int blue;
	private int tracking;
	private int baselineShift;
	private int superscript;
	/**
	 * Becomes true only when a rehearsal insert resolves against a score expression; previous and
	 * next clear it, and load clears it when it moves to another record number.
	 */
	private boolean scoreExpressionDependent;
	/**
	 * Set only when the caller supplies the text directly, so toString must not reload the stored
	 * record over it when the encoding changes.
	 */
	private boolean noEncodingReload;

	/**
	 * Header and file-info texts shared by every instance; insertValue returns them in place of
	 * the matching insert command, so they must be set before parsing.
	 */
	private static String titleText;
	private static String composerText;
	private static String copyrightText;
	private static String descriptionText;
	private static String partnameText;
	private static String lyricistText;
	private static String arrangerText;
	private static String subtitleText;
	/**
	 * Returned as text for the total-pages insert.
	 */
	private static short pageCount;
	private static String headerEncoding;
	private static String partnameEncoding;
	/**
	 * getFileInfo records here the encoding each file-info text was parsed with, chosen by its id.
	 */
	private static String titleEncoding;
	private static String composerEncoding;
	private static String copyrightEncoding;
	private static String descriptionEncoding;
	private static String lyricistEncoding;
	private static String arrangerEncoding;
	private static String subtitleEncoding;

	public static final char HARD_SPACE = '\u00a0';
	public static final char UNDERTIE = '\u203f';
	public static final char SOFT_HYPHEN = '\u00ad';
	public static final char EN_DASH = '\u2013';

	/**
	 * Each of these maps to itself in caretCommands, which is how insertValue tells a dynamic
	 * insert from a fixed replacement.
	 */
	public static final String VALUE_INSERT;
	public static final String CONTROL_INSERT;
	public static final String TITLE_INSERT;
	public static final String COMPOSER_INSERT;
	public static final String COPYRIGHT_INSERT;
	public static final String DESCRIPTION_INSERT;
	public static final String TOTPAGES_INSERT;
	public static final String PARTNAME_INSERT;
	public static final String LYRICIST_INSERT;
	public static final String ARRANGER_INSERT;
	public static final String SUBTITLE_INSERT;
	public static final String REHEARSAL_INSERT;
	/**
	 * Prefix of the page insert: the command continues with a signed page offset before its end
	 * character.
	 */
	private static final String PAGE_INSERT_START;

	/**
	 * Read after fx.parseCaretCommand; when true, an unhandled command puts a literal caret into
	 * the output.
	 */
	private boolean singleCaret;
	/**
	 * Set by accidentalValue and insertValue to the length of the command they consumed, or 0 when
	 * none matched; callers test this rather than the returned text, because a matched insert can
	 * yield an empty string.
	 */
	private int insertLength;

	private Extag tag;
	private final Pdk fx;
	private final Version version;
	/**
	 * Cached numeric forms of the tag and version passed to the constructor.
	 */
	private final int tagValue;
	private final int versionValue;
	/**
	 * Null until setLayout; toNameDisplay compares each single-font text run against its word
	 * font.
	 */
	private static Layout layout = null;

	/**
	 * Maps a full caret command to its replacement: an empty value means no insert, a value equal
	 * to the key marks a dynamic insert, and any other value is fixed replacement text.
	 */
	private static final StringStringHashMap caretCommands = new StringStringHashMap();
	/**
	 * Maps an accidental command to the text emitted for it; only toNameDisplay consults it.
	 */
	private static final StringStringHashMap caretAccidentals = new StringStringHashMap();
	/**
	 * Lookup from Extag value to Extag used by the constructor that takes a short tag number.
	 */
	private static Map<Integer, Extag> tags;

	/**
	 * Indexed strings used as error messages, element and attribute names, font and platform
	 * names, and credit types.
	 */
	private static final String[] STRINGS;

	/**
	 * Order matters here: the insert constants are assigned before caretCommands maps them to
	 * themselves, and each map is filled before it is locked or wrapped.
	 */
	static
	{
		VALUE_INSERT = decrypt(decrypt(""));
		COPYRIGHT_INSERT = decrypt(decrypt(""));
		TOTPAGES_INSERT = decrypt(decrypt(""));
		PAGE_INSERT_START = decrypt(decrypt(""));
		COMPOSER_INSERT = decrypt(decrypt(""));
		CONTROL_INSERT = decrypt(decrypt(""));
		SUBTITLE_INSERT = decrypt(decrypt(""));
		TITLE_INSERT = decrypt(decrypt(""));
		PARTNAME_INSERT = decrypt(decrypt(""));
		LYRICIST_INSERT = decrypt(decrypt(""));
		REHEARSAL_INSERT = decrypt(decrypt(""));
		ARRANGER_INSERT = decrypt(decrypt(""));
		DESCRIPTION_INSERT = decrypt(decrypt(""));
		STRINGS = new String[] { decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")),
				decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")),
				decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")),
				decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")),
				decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")),
				decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")), decrypt(decrypt("")) };
		saveVersion = 30;
		titleText = "";
		composerText = "";
		copyrightText = "";
		descriptionText = "";
		partnameText = "";
		lyricistText = "";
		arrangerText = "";
		subtitleText = "";
		pageCount = 0;
		headerEncoding = "";
		partnameEncoding = "";
		titleEncoding = "";
		composerEncoding = "";
		copyrightEncoding = "";
		descriptionEncoding = "";
		lyricistEncoding = "";
		arrangerEncoding = "";
		subtitleEncoding = "";
		tags = new HashMap<Integer, Extag>();
		caretCommands.put(decrypt(decrypt("")), "");
		caretCommands.put(decrypt(decrypt("")), "");
		caretCommands.put(decrypt(decrypt("")), decrypt(decrypt("")));
		caretCommands.put(decrypt(decrypt("")), decrypt(decrypt("")));
		caretCommands.put(decrypt(decrypt("")), "");
		caretCommands.put(decrypt(decrypt("")), "");
		caretCommands.put(VALUE_INSERT, VALUE_INSERT);
		caretCommands.put(CONTROL_INSERT, CONTROL_INSERT);
		caretCommands.put(TITLE_INSERT, TITLE_INSERT);
		caretCommands.put(COMPOSER_INSERT, COMPOSER_INSERT);
		caretCommands.put(COPYRIGHT_INSERT, COPYRIGHT_INSERT);
		caretCommands.put(DESCRIPTION_INSERT, DESCRIPTION_INSERT);
		caretCommands.put(PAGE_INSERT_START, PAGE_INSERT_START);
		caretCommands.put(PARTNAME_INSERT, PARTNAME_INSERT);
		caretCommands.put(LYRICIST_INSERT, LYRICIST_INSERT);
		caretCommands.put(ARRANGER_INSERT, ARRANGER_INSERT);
		caretCommands.put(SUBTITLE_INSERT, SUBTITLE_INSERT);
		caretCommands.put(REHEARSAL_INSERT, REHEARSAL_INSERT);
		caretCommands.put(TOTPAGES_INSERT, TOTPAGES_INSERT);
		caretCommands.put(decrypt(decrypt("")), "");
		caretCommands.put(decrypt(decrypt("")), "");
		// All caretCommands entries are added before this call.
		caretCommands.lock();
		caretAccidentals.put(decrypt(decrypt("")), decrypt(decrypt("")));
		caretAccidentals.put(decrypt(decrypt("")), decrypt(decrypt("")));
		caretAccidentals.put(decrypt(decrypt("")), decrypt(decrypt("")));
		caretAccidentals.put(decrypt(decrypt("")),
				decrypt(decrypt("")));
		caretAccidentals.put(decrypt(decrypt("")),
				decrypt(decrypt("")));
		caretAccidentals.lock();
		// Keys are each Extag's getValue, the same form the short-tag constructor builds from
		// Etag.TEXT and a tag number.
		tags.put(Extag.TX_TEXT_BLOCK.getValue(), Extag.TX_TEXT_BLOCK);
		tags.put(Extag.TX_TEXT_EXPRESSION.getValue(), Extag.TX_TEXT_EXPRESSION);
		tags.put(Extag.TX_SMART_SHAPE.getValue(), Extag.TX_SMART_SHAPE);
		tags.put(Extag.TX_FILE_INFO.getValue(), Extag.TX_FILE_INFO);
		tags.put(Extag.TX_VERSE_LYRIC.getValue(), Extag.TX_VERSE_LYRIC);
		tags.put(Extag.TX_SECTION_LYRIC.getValue(), Extag.TX_SECTION_LYRIC);
		tags.put(Extag.TX_CHORUS_LYRIC.getValue(), Extag.TX_CHORUS_LYRIC);
		tags = Collections.unmodifiableMap(tags);
	}

	/**
	 * Sets every field to its default, then picks the encoding by version: fx's Unicode encoding
	 * from FIN_2012 on, else STRINGS[23].
	 */
	RawText(Pdk fx, Version version, Extag tag)
	{
		this.rawTextNumber = 0;
		this.text = "";
		this.creditTypes = new HashSet<String>();
		this.encoding = STRINGS[23];
		this.font = 0;
		this.size = 0;
		this.efx = 0;
		this.red = 0;
		this.green = 0;
		this.blue = 0;
		this.tracking = 0;
		this.baselineShift = 0;
		this.superscript = 0;
		this.scoreExpressionDependent = false;
		this.noEncodingReload = false;
		this.singleCaret = false;
		this.insertLength = 0;
		this.fx = fx;
		this.version = version;
		this.versionValue = version.getValue();
		this.tag = tag;
		this.tagValue = tag.getValue();
		if(version.GE(Version.FIN_2012))
		{
			this.encoding = fx.getUnicodeEncoding();
			// When Version.alwaysFalse is false this returns, so the Unicode encoding is kept.
			if(!Version.alwaysFalse)
				return;
		}
		this.encoding = STRINGS[23];
	}

	/**
	 * Resolves the Extag from a short tag number; numbers with no entry in tags fall back to
	 * TX_TEXT_BLOCK.
	 */
	RawText(Pdk fx, Version version, short tagNumber)
	{
		this.rawTextNumber = 0;
		this.text = "";
		this.creditTypes = new HashSet<String>();
		this.encoding = STRINGS[23];
		this.font = 0;
		this.size = 0;
		this.efx = 0;
		this.red = 0;
		this.green = 0;
		this.blue = 0;
		this.tracking = 0;
		this.baselineShift = 0;
		this.superscript = 0;
		this.scoreExpressionDependent = false;
		this.noEncodingReload = false;
		this.singleCaret = false;
		this.insertLength = 0;
		this.fx = fx;
		this.version = version;
		this.versionValue = version.getValue();
		// Shift binds tighter than OR, so the key is the Etag.TEXT value moved into the upper 16
		// bits with the tag number in the lower bits; for example text value 5 and tag number 2
		// give 5 << 16 | 2 = 327682.
		Integer key = Etag.TEXT.getValue() << 16 | tagNumber;
		if(tags.containsKey(key))
		{
			tag = tags.get(key);
			if(Version.alwaysFalse)
				tag = Extag.TX_TEXT_BLOCK;
		} else
		{
			tag = Extag.TX_TEXT_BLOCK;
		}
		this.tagValue = tag.getValue();
		if(version.GE(Version.FIN_2012))
		{
			this.encoding = fx.getUnicodeEncoding();
			if(!Version.alwaysFalse)
				return;
		}
		this.encoding = STRINGS[23];
	}

	public short getRawTextNumber()
	{
		return rawTextNumber;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public short getFont()
	{
		return font;
	}

	public short getSize()
	{
		return size;
	}

	public short getEfx()
	{
		return efx;
	}

	public int getRed()
	{
		return red;
	}

	public int getGreen()
	{
		return green;
	}

	public int getBlue()
	{
		return blue;
	}

	public int getTracking()
	{
		return tracking;
	}

	public int getBaselineShift()
	{
		return baselineShift;
	}

	public int getSuperscript()
	{
		return superscript;
	}

	public boolean isSingleCaret()
	{
		return singleCaret;
	}

	public int getInsertLength()
	{
		return insertLength;
	}

	public boolean isScoreExpressionDependent()
	{
		return scoreExpressionDependent;
	}

	public static String getTitleText()
	{
		return titleText;
	}

	public static void setTitleText(String titleText)
	{
		RawText.titleText = titleText;
	}

	public static String getComposerText()
	{
		return composerText;
	}

	public static void setComposerText(String composerText)
	{
		RawText.composerText = composerText;
	}

	public static String getCopyrightText()
	{
		return copyrightText;
	}

	public static void setCopyrightText(String copyrightText)
	{
		RawText.copyrightText = copyrightText;
	}

	public static String getDescriptionText()
	{
		return descriptionText;
	}

	public static void setDescriptionText(String descriptionText)
	{
		RawText.descriptionText = descriptionText;
	}

	public static String getPartnameText()
	{
		return partnameText;
	}

	public static void setPartnameText(String partnameText)
	{
		RawText.partnameText = partnameText;
	}

	public static String getLyricistText()
	{
		return lyricistText;
	}

	public static void setLyricistText(String lyricistText)
	{
		RawText.lyricistText = lyricistText;
	}

	public static String getArrangerText()
	{
		return arrangerText;
	}

	public static void setArrangerText(String arrangerText)
	{
		RawText.arrangerText = arrangerText;
	}

	public static String getSubtitleText()
	{
		return subtitleText;
	}

	public static void setSubtitleText(String subtitleText)
	{
		RawText.subtitleText = subtitleText;
	}

	public static String getHeaderEncoding()
	{
		return headerEncoding;
	}

	public static void setHeaderEncoding(String headerEncoding)
	{
		RawText.headerEncoding = headerEncoding;
	}

	public static short getPageCount()
	{
		return pageCount;
	}

	public static void setPageCount(short pageCount)
	{
		RawText.pageCount = pageCount;
	}

	public static int getSaveVersion()
	{
		return saveVersion;
	}

	public static void setSaveVersion(int saveVersion)
	{
		RawText.saveVersion = saveVersion;
	}

	/**
	 * Read-only view, so callers cannot alter the set insertValue builds.
	 */
	public Set<String> getCreditTypes()
	{
		return Collections.unmodifiableSet(creditTypes);
	}

	public static void setLayout(Layout layout)
	{
		RawText.layout = layout;
	}

	boolean create(short location)
	{
		return fx.createRawText(this, location);
	}

	/**
	 * Keeps scoreExpressionDependent when reloading the same number, as the parse loops do after
	 * an encoding change, so a reload does not lose a flag set earlier.
	 */
	boolean load(short rawTextNumber)
	{
		if(this.rawTextNumber != rawTextNumber)
			scoreExpressionDependent = false;
		creditTypes.clear();
		// The last argument picks the direction: 0 loads this number, previous passes -1 and next
		// passes 1.
		return fx.loadRawText(this, rawTextNumber, 0);
	}

	boolean save()
	{
		return fx.saveRawText(this);
	}

	boolean delete()
	{
		return fx.deleteRawText(this);
	}

	boolean previous(short rawTextNumber)
	{
		scoreExpressionDependent = false;
		creditTypes.clear();
		return fx.loadRawText(this, rawTextNumber, -1);
	}

	boolean next(short rawTextNumber)
	{
		scoreExpressionDependent = false;
		creditTypes.clear();
		return fx.loadRawText(this, rawTextNumber, 1);
	}

	/**
	 * Matches an accidental command at the start of text; the command runs from the leading caret
	 * through the character at the index where the end marker is found, and is looked up whole in
	 * caretAccidentals.
	 */
	private String accidentalValue(String text)
	{
		try
		{
			// Reset first so every early return reports that nothing was consumed.
			insertLength = 0;
			if(text.length() == 0)
				return "";
			if(text.charAt(0) != '^')
				return "";
			int endIndex = text.indexOf("");
			if(endIndex < 0)
				return "";
			String command = text.substring(0, endIndex + 1);
			String accidental = caretAccidentals.get(command);
			if(accidental.length() == 0)
				return "";
			// Lets toNameDisplay know how many characters to drop from the remaining text.
			insertLength = command.length();
			return accidental;
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[25]);
		}
	}

	/**
	 * Only acts for versions from FIN_2K1 up to but not including FIN_2K8, and only when this
	 * record's encoding differs from the one the header texts were loaded with.
	 */
	private void checkHeaderEncoding()
	{
		try
		{
			if(version.LT(Version.FIN_2K1) || version.GE(Version.FIN_2K8))
				return;
			if(!headerEncoding.equals(encoding))
			{
				Header header = new Header(fx, version);
				header.setEncoding(encoding);
				if(header.load())
				{
					titleText = header.getTitle();
					composerText = header.getComposer();
					copyrightText = header.getUserCopyright();
					descriptionText = header.getDescription();
					if(descriptionText == null)
						descriptionText = "";
					// Updated only after a successful header load, so a failed load is retried on
					// the next insert.
					headerEncoding = encoding;
				}
			}
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[26]);
		}
	}

	private void checkFileInfoEncoding(short fileInfoId)
	{
		switch(fileInfoId)
		{
		default:
			return;
		}
	}

	/**
	 * Maps a placeholder character to the undertie: 'I' in the font named STRINGS[4], or '_' in
	 * the font STRINGS[6] on the platform STRINGS[3]; any other text is returned unchanged.
	 */
	private static String convertUnderties(Pdk fx, String text, String font)
	{
		try
		{
			if(font.equals(STRINGS[4]))
				return text.replace('I', UNDERTIE);
			if(!fx.finalePlatform().equals(STRINGS[3]) || !font.equals(STRINGS[6]))
				return text;
			return text.replace('_', UNDERTIE);
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[5]);
		}
	}

	/**
	 * Returns null for null or empty text; otherwise builds one element holding text child
	 * elements and accidental child elements in order. Each pass of the loop does one step inside
	 * the step block and breaks out of it, and done ends the loop.
	 */
	private Element toNameDisplay(Document document, String elementName)
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			if(text != null && text.length() != 0)
			{
				String rest = text;
				StringBuffer buffer = new StringBuffer(text.length());
				int done = 0;
				int reloaded = 0;
				Element element = document.createElement(elementName);
				// firstFont is the font of the first non-empty run; mixedFonts becomes 1 once a
				// later run uses another font, and then no font attribute is written.
				short firstFont = -1;
				int mixedFonts = 0;
				while(done == 0)
				{
					String previous = rest;
					int caretIndex = rest.indexOf('^');
					step:
					{
						// No caret left: the rest is the final run, stripped for ASCII-only fonts
						// or given undertie conversion otherwise.
						if(caretIndex < 0)
						{
							String part = rest;
							String fontName = fx.fontNumToName(font);
							if(FinaleFont.isAsciiOnlyFont(fx, fontName))
							{
								part = MusicText.stripAsciiOnlyFont(part, fontName);
								if(alwaysFalse)
									part = convertUnderties(fx, part, fontName);
							} else
							{
								part = convertUnderties(fx, part, fontName);
							}
							buffer.append(part);
							if(part.length() > 0 && mixedFonts == 0)
							{
								if(firstFont < 0)
									firstFont = font;
								if(font != firstFont)
									mixedFonts = 1;
							}
							done = 1;
							if(!alwaysFalse)
								break step;
						}
						// Copies the run before the caret, then leaves rest starting at the caret
						// so the command checks below see it first.
						if(caretIndex > 0)
						{
							String part = rest.substring(0, caretIndex);
							String fontName = fx.fontNumToName(font);
							if(FinaleFont.isAsciiOnlyFont(fx, fontName))
								part = MusicText.stripAsciiOnlyFont(part, fontName);
							buffer.append(part);
							if(part.length() > 0 && mixedFonts == 0)
							{
								if(firstFont < 0)
									firstFont = font;
								if(font != firstFont)
									mixedFonts = 1;
							}
							rest = rest.substring(caretIndex);
						}
						String accidental = accidentalValue(rest);
						// An accidental becomes its own element, so the text gathered so far is
						// flushed first to keep the order of runs and accidentals.
						if(insertLength > 0)
						{
							// Flush the text collected so far before the accidental element
							if(buffer.length() > 0)
							{
								String content = buffer.toString();
								Element textElement = DomTools.createTextElement(document, STRINGS[18], content, true);
								if(saveVersion >= 30 && CharsetChooser.hasWhitespace(content))
									textElement.setAttribute(STRINGS[17], STRINGS[20]);
								if(mixedFonts == 0 && firstFont >= 0)
								{
									String fontName = fx.fontNumToName(firstFont);
									// A font attribute is written only when one font covered the
									// flushed run and it differs from the layout's word font.
									if(!layout.getWordFont().getFontName().equals(fontName))
										DomTools.setTextAttribute(textElement, STRINGS[22], fontName, false);
								}
								element.appendChild(textElement);
							}
							element.appendChild(DomTools.createTextElement(document, STRINGS[19], accidental));
							rest = rest.substring(insertLength);
							buffer = new StringBuffer(rest.length());
							if(!alwaysFalse)
								break step;
						}
						// The short overload passes no expression and a page offset of 0, so only
						// header, file-info and fixed inserts resolve here.
						String inserted = insertValue(rest);
						if(insertLength > 0)
						{
							buffer.append(inserted);
							if(inserted.length() > 0 && mixedFonts == 0)
							{
								if(firstFont < 0)
									firstFont = font;
								if(font != firstFont)
									mixedFonts = 1;
							}
							rest = rest.substring(insertLength);
							if(!alwaysFalse)
								break step;
						}
						// Any other command goes to fx, which returns the text after it and may
						// change font and singleCaret.
						String command = rest;
						rest = fx.parseCaretCommand(this, command);
						// If fx consumed nothing, the remainder is dropped and the loop stops, so
						// an unparsable command cannot loop forever.
						if(rest.equals(previous) || rest.equals(command))
						{
							rest = "";
							done = 1;
						}
						// Below FIN_2012 a font change can require another encoding; the record is
						// reloaded at most once, and only while nothing has been output, since
						// earlier runs were decoded with the old encoding.
						if(version.LT(Version.FIN_2012))
						{
							String newEncoding = FontInfo.findEncoding(fx, version, font);
							if(!FontInfo.isUnknownEncoding(font) && !encoding.equals(newEncoding))
							{
								encoding = newEncoding;
								if(buffer.length() == 0 && reloaded == 0)
								{
									load(rawTextNumber);
									reloaded = 1;
									rest = text;
									if(!alwaysFalse)
										continue;
								}
							}
						}
						if(singleCaret)
						{
							buffer.append('^');
							if(!alwaysFalse)
								break step;
						}
						// After a command in the font STRINGS[4], a leading 'I' is written as an
						// undertie and removed from the rest.
						if(fx.fontNumToName(font).equals(STRINGS[4]) && rest.length() > 0 && rest.charAt(0) == 'I')
						{
							buffer.append(UNDERTIE);
							if(rest.length() > 1)
							{
								rest = rest.substring(1);
								if(alwaysFalse)
									rest = "";
							} else
							{
								rest = "";
							}
						}
					}
					if(alwaysFalse)
						break;
				}
				// Flushes the last run with the same attribute rules used before an accidental.
				if(buffer.length() > 0)
				{
					String content = buffer.toString();
					Element textElement = DomTools.createTextElement(document, STRINGS[18], content, true);
					if(saveVersion >= 30 && CharsetChooser.hasWhitespace(content))
						textElement.setAttribute(STRINGS[17], STRINGS[20]);
					if(mixedFonts == 0 && firstFont >= 0)
					{
						String fontName = fx.fontNumToName(firstFont);
						if(!layout.getWordFont().getFontName().equals(fontName))
							DomTools.setTextAttribute(textElement, STRINGS[22], fontName, false);
					}
					element.appendChild(textElement);
				}
				return element;
			}
			return null;
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[21]);
		}
	}

	public String parseCaretCommand(String command)
	{
		return fx.parseCaretCommand(this, command);
	}

	public boolean any()
	{
		return fx.anyRawText(this);
	}

	/**
	 * Runs toString only for its side effects: below FIN_2012 the walk can update encoding and
	 * reload the record; the text is discarded.
	 */
	public void checkEncoding()
	{
		toString();
	}

	/**
	 * Resolves the insert command at the start of text and sets insertLength to the command's
	 * length on success. Inserts that need them return an empty string with insertLength 0 when
	 * expression is null or pageOffset is 0, so the caller passes them on as ordinary commands.
	 */
	public String insertValue(String text, Expression expression, ScoreExpression scoreExpression, int pageOffset)
	{
		try
		{
			insertLength = 0;
			if(text.length() == 0)
				return "";
			if(text.charAt(0) != '^')
				return "";
			int endIndex = text.indexOf("");
			if(endIndex < 0)
				return "";
			String command = text.substring(0, endIndex + 1);
			// Page insert: the digits between the prefix and the end character are added to
			// pageOffset; for example pageOffset 3 and digits 2 give "5", and -1 gives "2". Digits
			// that do not parse consume nothing.
			if(command.startsWith(PAGE_INSERT_START))
			{
				if(pageOffset == 0)
					return "";
				int offset = 0;
				String number = text.substring(PAGE_INSERT_START.length(), endIndex);
				boolean parsed;
				try
				{
					offset = Integer.parseInt(number);
					parsed = true;
				}
				catch(NumberFormatException numberFormatException)
				{
					parsed = false;
				}
				if(parsed)
				{
					insertLength = command.length();
					creditTypes.add(STRINGS[11]);
					return Integer.toString(pageOffset + offset);
				}
				return "";
			}
			// An empty mapping means the command is no insert and is left for
			// fx.parseCaretCommand.
			String value = caretCommands.get(command);
			if(value.length() == 0)
				return "";
			if(value.equals(command))
			{
				if(value.equals(TITLE_INSERT))
				{
					insertLength = command.length();
					checkHeaderEncoding();
					creditTypes.add(STRINGS[12]);
					return titleText;
				}
				if(value.equals(COMPOSER_INSERT))
				{
					insertLength = command.length();
					checkHeaderEncoding();
					creditTypes.add(STRINGS[10]);
					return composerText;
				}
				if(value.equals(COPYRIGHT_INSERT))
				{
					insertLength = command.length();
					checkHeaderEncoding();
					creditTypes.add(STRINGS[13]);
					return copyrightText;
				}
				if(value.equals(DESCRIPTION_INSERT))
				{
					insertLength = command.length();
					checkHeaderEncoding();
					return descriptionText;
				}
				if(value.equals(LYRICIST_INSERT))
				{
					insertLength = command.length();
					creditTypes.add(STRINGS[14]);
					return lyricistText;
				}
				if(value.equals(ARRANGER_INSERT))
				{
					insertLength = command.length();
					creditTypes.add(STRINGS[8]);
					return arrangerText;
				}
				if(value.equals(SUBTITLE_INSERT))
				{
					insertLength = command.length();
					creditTypes.add(STRINGS[9]);
					return subtitleText;
				}
				if(value.equals(PARTNAME_INSERT))
				{
					insertLength = command.length();
					return partnameText;
				}
				if(value.equals(TOTPAGES_INSERT))
				{
					// Checked against fx's version, not this instance's version; below FIN_2K3 the
					// command is not consumed.
					if(fx.getVersion().GE(Version.FIN_2K3))
					{
						insertLength = command.length();
						return Short.toString(pageCount);
					}
					return "";
				}
				if(expression == null)
					return "";
				if(value.equals(VALUE_INSERT))
				{
					insertLength = command.length();
					return Short.toString(expression.getValue());
				}
				if(value.equals(REHEARSAL_INSERT))
				{
					// insertLength is set before the checks, so the command is consumed even when
					// no rehearsal text results.
					insertLength = command.length();
					if(!version.LT(Version.FIN_2010) && scoreExpression != null)
					{
						String rehearsal = fx.autoRehearsalInsert(expression.getCmper(), scoreExpression.getCmper(),
								scoreExpression.getRehearsalMarkOffset());
						if(rehearsal == null)
							return "";
						// Marks that the result depends on the score expression passed in.
						scoreExpressionDependent = true;
						return rehearsal;
					}
					return "";
				}
				if(value.equals(CONTROL_INSERT))
				{
					insertLength = command.length();
					return Short.toString(expression.getAuxdata1());
				}
				return "";
			}
			// A fixed replacement is returned as it is.
			insertLength = command.length();
			return value;
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[7]);
		}
	}

	private String insertValue(String text)
	{
		return insertValue(text, null, null, 0);
	}

	/**
	 * Plain-text form of the record: the same walk as toNameDisplay without accidentals, font
	 * attributes or elements, returning the empty string for empty text.
	 */
	@Override
	public String toString()
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			if(text.length() == 0)
				return "";
			String rest = text;
			StringBuffer buffer = new StringBuffer(text.length());
			int done = 0;
			int reloaded = 0;
			while(done == 0)
			{
				String previous = rest;
				int caretIndex = rest.indexOf('^');
				step:
				{
					if(caretIndex < 0)
					{
						String fontName = fx.fontNumToName(font);
						String part;
						if(FinaleFont.isAsciiOnlyFont(fx, fontName))
						{
							part = MusicText.stripAsciiOnlyFont(rest, fontName);
							if(alwaysFalse)
								part = convertUnderties(fx, rest, fontName);
						} else
						{
							part = convertUnderties(fx, rest, fontName);
						}
						buffer.append(part);
						done = 1;
						if(!alwaysFalse)
							break step;
					}
					if(caretIndex > 0)
					{
						String part = rest.substring(0, caretIndex);
						String fontName = fx.fontNumToName(font);
						if(FinaleFont.isAsciiOnlyFont(fx, fontName))
							part = MusicText.stripAsciiOnlyFont(part, fontName);
						buffer.append(part);
						rest = rest.substring(caretIndex);
					}
					// No expression is available here, so value, control, rehearsal and page
					// inserts fall through to fx.parseCaretCommand.
					String inserted = insertValue(rest);
					if(insertLength > 0)
					{
						buffer.append(inserted);
						rest = rest.substring(insertLength);
						if(!alwaysFalse)
							break step;
					}
					String command = rest;
					rest = fx.parseCaretCommand(this, command);
					if(rest.equals(previous) || rest.equals(command))
					{
						rest = "";
						done = 1;
					}
					if(version.LT(Version.FIN_2012))
					{
						String newEncoding = FontInfo.findEncoding(fx, version, font);
						if(!FontInfo.isUnknownEncoding(font) && !encoding.equals(newEncoding))
						{
							encoding = newEncoding;
							// Unlike toNameDisplay, also requires noEncodingReload false, so
							// directly supplied text is never replaced by the stored record.
							if(buffer.length() == 0 && reloaded == 0 && !noEncodingReload)
							{
								load(rawTextNumber);
								reloaded = 1;
								rest = text;
								if(!alwaysFalse)
									continue;
							}
						}
					}
					if(singleCaret)
					{
						buffer.append('^');
						if(!alwaysFalse)
							break step;
					}
					String fontName = fx.fontNumToName(font);
					// Here both STRINGS[4] and STRINGS[15] fonts turn a leading 'I' after a
					// command into an undertie.
					if((fontName.equals(STRINGS[4]) || fontName.equals(STRINGS[15])) && rest.length() > 0
							&& rest.charAt(0) == 'I')
					{
						buffer.append(UNDERTIE);
						if(rest.length() > 1)
						{
							rest = rest.substring(1);
							if(alwaysFalse)
								rest = "";
						} else
						{
							rest = "";
						}
					}
				}
				if(alwaysFalse)
					break;
			}
			return buffer.toString();
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[16]);
		}
	}

	/**
	 * Builds a throwaway instance for the tag, loads the record and returns its parsed text; below
	 * FIN_2012 the encoding starts empty and is left for the walk in toString to set from fonts.
	 */
	static String getParsedText(Pdk fx, Version version, Extag tag, short rawTextNumber)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			if(version.GE(Version.FIN_2012))
			{
				rawText.encoding = fx.getUnicodeEncoding();
				if(Version.alwaysFalse)
					rawText.encoding = "";
			} else
			{
				rawText.encoding = "";
			}
			rawText.load(rawTextNumber);
			return rawText.toString();
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[1]);
		}
	}

	/**
	 * Same as the tag overload, but the tag comes from a short tag number with the TX_TEXT_BLOCK
	 * fallback.
	 */
	static String getParsedText(Pdk fx, Version version, short tagNumber, short rawTextNumber)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tagNumber);
			if(version.GE(Version.FIN_2012))
			{
				rawText.encoding = fx.getUnicodeEncoding();
				if(Version.alwaysFalse)
					rawText.encoding = "";
			} else
			{
				rawText.encoding = "";
			}
			rawText.load(rawTextNumber);
			return rawText.toString();
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[1]);
		}
	}

	/**
	 * Returns null when there is no document or the record fails to load; otherwise the element
	 * from toNameDisplay.
	 */
	static Element getNameDisplay(Pdk fx, Version version, Document document, String elementName, short tagNumber, short rawTextNumber)
	{
		try
		{
			if(document == null)
				return null;
			RawText rawText = new RawText(fx, version, tagNumber);
			if(version.GE(Version.FIN_2012))
			{
				rawText.encoding = fx.getUnicodeEncoding();
				if(Version.alwaysFalse)
					rawText.encoding = "";
			} else
			{
				rawText.encoding = "";
			}
			if(!rawText.load(rawTextNumber))
				return null;
			return rawText.toNameDisplay(document, elementName);
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[27]);
		}
	}

	/**
	 * Only from FIN_2012 on, where the walk's reload branch never runs, so the text taken from
	 * fx.autoNumberedName is not replaced by a stored record. Returns null when that text is
	 * empty.
	 */
	static Element getNameDisplay(Pdk fx, Version version, Document document, String elementName, short tagNumber, short rawTextNumber,
			short measureNumber, short staffNumber)
	{
		try
		{
			if(document == null)
				return null;
			RawText rawText = new RawText(fx, version, tagNumber);
			if(version.LT(Version.FIN_2012))
				return null;
			rawText.text = fx.autoNumberedName(measureNumber, staffNumber, true);
			rawText.rawTextNumber = rawTextNumber;
			rawText.encoding = fx.getUnicodeEncoding();
			if(rawText.text.length() <= 0)
				return null;
			return rawText.toNameDisplay(document, elementName);
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[24]);
		}
	}

	/**
	 * Parses text supplied by the caller under the given record number; the caller's encoding is
	 * used only below FIN_2012.
	 */
	static String getParsedText(Pdk fx, Version version, Extag tag, String text, short rawTextNumber, String encoding)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			if(version.LT(Version.FIN_2012))
			{
				rawText.encoding = encoding;
				if(Version.alwaysFalse)
					rawText.encoding = fx.getUnicodeEncoding();
			} else
			{
				rawText.encoding = fx.getUnicodeEncoding();
			}
			rawText.text = text;
			rawText.rawTextNumber = rawTextNumber;
			rawText.noEncodingReload = true;
			return rawText.toString();
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[1]);
		}
	}

	/**
	 * Steps forward from record 0 with next and deletes each record found, reading its number
	 * first so the following next starts after it; stops when next fails.
	 */
	public static void deleteAll(Pdk fx, Version version, Extag tag)
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			short rawTextNumber = 0;
			do
			{
				if(!rawText.next(rawTextNumber))
					return;
				rawTextNumber = rawText.getRawTextNumber();
				rawText.delete();
			} while(!alwaysFalse);
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[0]);
		}
	}

	/**
	 * Returns null below FIN_2K8 or when fx fails to create the record; the caller's encoding is
	 * used only below FIN_2012, otherwise the constructor's Unicode encoding stays.
	 */
	public static RawText createFileInfo(Pdk fx, Version version, short fileInfoID, String text, String encoding)
	{
		try
		{
			if(version.LT(Version.FIN_2K8))
				return null;
			RawText rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
			rawText.setText(text);
			if(version.LT(Version.FIN_2012))
				rawText.setEncoding(encoding);
			return rawText.create(fileInfoID) ? rawText : null;
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[28]);
		}
	}

	/**
	 * Returns the parsed file-info text for the id, or an empty string below FIN_2K8 or when the
	 * record fails to load, and records the parse encoding for known ids.
	 */
	public static String getFileInfo(Pdk fx, Version version, short fileInfoID)
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			if(version.LT(Version.FIN_2K8))
				return "";
			RawText rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
			if(!rawText.load(fileInfoID))
				return "";
			String text = rawText.toString();
			switch(fileInfoID)
			{
			case FileInfoID.TITLE:
				titleEncoding = rawText.encoding;
				// When Version.alwaysFalse is false each case returns after storing its one
				// encoding.
				if(!alwaysFalse)
					return text;
				// falls through
			case FileInfoID.COPYRIGHT:
				copyrightEncoding = rawText.encoding;
				if(!alwaysFalse)
					return text;
				// falls through
			case FileInfoID.COMPOSER:
				composerEncoding = rawText.encoding;
				if(!alwaysFalse)
					return text;
				// falls through
			case FileInfoID.DESCRIPTION:
				descriptionEncoding = rawText.encoding;
				if(!alwaysFalse)
					return text;
				// falls through
			case FileInfoID.LYRICIST:
				lyricistEncoding = rawText.encoding;
				if(!alwaysFalse)
					return text;
				// falls through
			case FileInfoID.ARRANGER:
				arrangerEncoding = rawText.encoding;
				if(!alwaysFalse)
					return text;
				subtitleEncoding = rawText.encoding;
				return text;
			case FileInfoID.SUBTITLE:
				subtitleEncoding = rawText.encoding;
				return text;
			default:
				return text;
			}
		}
		catch(Exception exception)
		{
			throw new DoletRuntimeException(exception, STRINGS[2]);
		}
	}

	// First stage of the string decoding: a single character gets its first char flipped
	private static char[] decrypt(String encrypted)
	{
		char[] chars = encrypted.toCharArray();
		int length;
		do
		{
			length = chars.length;
			// Arrays of any other length, including empty ones, are returned unchanged; the loop
			// body runs once either way.
			if(length != 1)
				return chars;
		} while(length == 0);
		chars[0] ^= 0x16;
		return chars;
	}

	// Second stage of the string decoding: XOR with a repeating five-value key
	private static String decrypt(char[] chars)
	{
		int length = chars.length;
		int index = 0;
		if(length > 0) do
		{
			int key;
			switch(index % 5)
			{
			case 0:
				key = 123;
				break;
			case 1:
				key = 35;
				break;
			case 2:
				key = 112;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 22;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while(index < length);
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}

	/**
	 * File-info ids, passed as record numbers when TX_FILE_INFO records are loaded or created, and
	 * switched on by getFileInfo.
	 */
	interface FileInfoID
	{
		public static final short TITLE = 1;
		public static final short COMPOSER = 2;
		public static final short COPYRIGHT = 3;
		public static final short DESCRIPTION = 4;
		public static final short LYRICIST = 5;
		public static final short ARRANGER = 6;
		public static final short SUBTITLE = 7;
	}
}
