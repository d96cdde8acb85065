/*
 * Models one font-definition record of the OT_FONT_INFO kind: a font name, a packed word holding a
 * platform bank plus a charset number, and a pitch-and-family value. The record is lazily sorted
 * into music, text, standard-text and ASCII-only kinds, and a text encoding name is derived from
 * those kinds and the packed word. Static tables built at class load translate Windows charset
 * numbers and Mac encoding numbers into encoding names, and encoding names back into packed words,
 * XML language and direction values. A shared cache, allFonts, maps a font name, and a font name
 * followed by its packed word, to a record number; resetStatics rebuilds it, and fontNameToNum and
 * createNewFont add to it. Load, next, previous and create clear the classification, and the lazy
 * getters recompute it through checkFont before answering.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An instance holds one record at a time and can be moved to other records; the record currently
 * held is read back through getCmper and getInci. Per-instance flags describe only that record,
 * while the static fields are shared by every instance.
 */
final class FontInfo extends OtherNoInci {
  private interface Flags {
    // code pages: Windows or Mac
    short CHARSETVAL_MASK   = 0xfff;
    /**
     * Casting ~0xfff to short gives 0xf000 (-4096), so the two masks together cover all 16 bits
     * without overlapping.
     */
    short CHARSETBANK_MASK  = (short)(~CHARSETVAL_MASK);

    /**
     * Both bank values are below 0x8000, so every packed word stored in the tables is positive,
     * and a negative lookup result can only mean a missing entry.
     */
    short CHARSETBANK_MAC   = 0x1000;
    short CHARSETBANK_WIN   = 0x2000;
  }
  
  /**
   * A default of 0 means no bank and charset 0; checkEncoding then yields an empty encoding for a
   * standard text font unless the global text encoding is known.
   */
  private short charsetAndOS = 0;
  private short pitchAndFamily = 0;
  private String fontName = "";

  /**
   * These six flags are valid only while fontChecked is true; checkFont sets all of them together
   * on each of its paths.
   */
  private boolean musicFont = false;
  private boolean musicTextFont = false;
  private boolean textFont = false;
  private boolean standardTextFont = false;
  private boolean builtInTextFont = false;
  private boolean asciiOnlyFont = false;
  /**
   * Filled by checkEncoding; it is cleared before each load, next or previous so that a stale
   * value cannot survive a move to another record.
   */
  private String encoding = "";
  
  /**
   * Global flags read by checkEncoding for standard text fonts with charset 0; resetStatics sets
   * both back to false.
   */
  private static boolean textEncodingKnown = false;
  private static boolean textEncodingMac = false;
  /**
   * Caches the result of canUseAwtFont for the life of the class; resetStatics does not clear it.
   */
  private static boolean awtFontUseChecked = false;
  private static boolean awtFontUseOK = true;
  
  private final Pdk fx;
  private final Version version;
  /**
   * Set by every path of checkFont and cleared whenever the held record changes, so that the lazy
   * getters reclassify on next use.
   */
  private boolean fontChecked = false;
  /**
   * -2 means not yet looked up, -1 means the font is absent, and any other value is the cached
   * record number; resetStatics restores -2.
   */
  private static short engraverFontSet = -2;
  /**
   * Stays true unless checkMacEncoding finds that the JVM cannot decode the charset named by
   * strings[13]; checkEncoding then substitutes strings[12] wherever the Mac encoding would be
   * used.
   */
  private static boolean macEncodingOK = true;
  private static boolean macEncodingChecked = false;
  private static String defaultMusicFontName;
  
  private static final IntStringHashMap winEncodings = new IntStringHashMap();
  private static final IntStringHashMap macEncodings = new IntStringHashMap();
  private static final StringStringHashMap encodingsToXmlLang = new StringStringHashMap();
  private static final StringStringHashMap encodingsToDir = new StringStringHashMap();
  /**
   * Built with -1 as the value for a missing key, so findCharsetAndOS reports an unknown encoding
   * name as -1.
   */
  private static final StringIntHashMap allCharsetAndOS = new StringIntHashMap(-1);
  
  private static final StringStringHashMap genericWinTextFontFamilies = new StringStringHashMap(); 
  private static final StringStringHashMap genericMacTextFontFamilies = new StringStringHashMap(); 
  private static final StringStringHashMap genericMusicFontFamilies = new StringStringHashMap();
  private static final StringHashSet genericMusicXMLFamilies = new StringHashSet();
  
  /**
   * Keys are either a bare font name or the name with the decimal packed word appended; a missing
   * key reads as -1.
   */
  private static final StringIntHashMap allFonts = new StringIntHashMap(-1);

  /**
   * The sentinel that fontEncodings returns for any font number it has not cached; findEncoding
   * compares against it to detect a miss.
   */
  private static final String UNKNOWN_ENCODING = fromChars(toChars(""));
  private static final IntStringHashMap fontEncodings = new IntStringHashMap(UNKNOWN_ENCODING);
  /**
   * Font numbers whose record failed to load in findEncoding; they are not cached, so a later
   * findEncoding call tries the load again.
   */
  private static final Set<Short> unknownEncodings = new HashSet<Short>();
  
  // shared strings, decoded at class initialization
  private static final String[] strings = new String[46];
  
  static {
    // Static initializers run in textual order, so this block must stay above the next one, which
    // reads entries such as strings[12], strings[13] and strings[17] and would otherwise see null.
    strings[0] = fromChars(toChars(""));
    strings[1] = fromChars(toChars(""));
    strings[2] = fromChars(toChars(""));
    strings[3] = fromChars(toChars(""));
    strings[4] = fromChars(toChars(""));
    strings[5] = fromChars(toChars(""));
    strings[6] = fromChars(toChars(""));
    strings[7] = fromChars(toChars(""));
    strings[8] = fromChars(toChars(""));
    strings[9] = fromChars(toChars(""));
    strings[10] = fromChars(toChars(""));
    strings[11] = fromChars(toChars(""));
    strings[12] = fromChars(toChars(""));
    strings[13] = fromChars(toChars(""));
    strings[14] = fromChars(toChars(""));
    strings[15] = fromChars(toChars(""));
    strings[16] = fromChars(toChars(""));
    strings[17] = fromChars(toChars(""));
    strings[18] = fromChars(toChars(""));
    strings[19] = fromChars(toChars(""));
    strings[20] = fromChars(toChars(""));
    strings[21] = fromChars(toChars(""));
    strings[22] = fromChars(toChars(""));
    strings[23] = fromChars(toChars(""));
    strings[24] = fromChars(toChars(""));
    strings[25] = fromChars(toChars(""));
    strings[26] = fromChars(toChars(""));
    strings[27] = fromChars(toChars(""));
    strings[28] = fromChars(toChars(""));
    strings[29] = fromChars(toChars(""));
    strings[30] = fromChars(toChars(""));
    strings[31] = fromChars(toChars(""));
    strings[32] = fromChars(toChars(""));
    strings[33] = fromChars(toChars(""));
    strings[34] = fromChars(toChars(""));
    strings[35] = fromChars(toChars(""));
    strings[36] = fromChars(toChars(""));
    strings[37] = fromChars(toChars(""));
    strings[38] = fromChars(toChars(""));
    strings[39] = fromChars(toChars(""));
    strings[40] = fromChars(toChars(""));
    strings[41] = fromChars(toChars(""));
    strings[42] = fromChars(toChars("")); 
    strings[43] = fromChars(toChars(""));
    strings[44] = fromChars(toChars(""));
    strings[45] = fromChars(toChars(""));
    // resetStatics restores this same starting value.
    defaultMusicFontName = strings[27];
  }
    
  static {
    // Keys are Windows charset numbers, looked up with the low 12 bits of a packed word whose bank
    // is CHARSETBANK_WIN.
    winEncodings.put(0x00,       strings[12]);     // ANSI_CHARSET
    winEncodings.put(0x02,       strings[17]);     // SYMBOL_CHARSET
    winEncodings.put(0xee,       fromChars(toChars("")));   // EASTEUROPE_CHARSET
    winEncodings.put(0xcc,       fromChars(toChars("")));   // RUSSIAN_CHARSET
    winEncodings.put(0xa1,       fromChars(toChars("")));   // GREEK_CHARSET
    winEncodings.put(0xa2,       fromChars(toChars("")));   // TURKISH_CHARSET
    winEncodings.put(0xb1,       fromChars(toChars("")));   // HEBREW_CHARSET
    winEncodings.put(0xb2,       fromChars(toChars("")));   // ARABIC_CHARSET
    winEncodings.put(0xba,       fromChars(toChars("")));   // BALTIC_CHARSET
    winEncodings.put(0xa3,       fromChars(toChars("")));   // VIETNAMESE_CHARSET      
    winEncodings.put(0xde,       fromChars(toChars("")));   // THAI_CHARSET            
    winEncodings.put(0x80,       fromChars(toChars("")));   // SHIFTJIS_CHARSET
    winEncodings.put(0x81,       fromChars(toChars("")));   // HANGUL_CHARSET
    winEncodings.put(0x86,       fromChars(toChars("")));   // GB2312_CHARSET
    winEncodings.put(0x88,       fromChars(toChars("")));   // CHINESEBIG5_CHARSET
    winEncodings.lock();
    
    // The reverse of the two number-to-name tables, mapping an encoding name to a full packed word
    // with its bank bits already set, so the result can be stored directly in charsetAndOS.
    allCharsetAndOS.put(strings[12],                        Flags.CHARSETBANK_WIN | 0x00);  // ANSI_CHARSET
    allCharsetAndOS.put(strings[17],                        Flags.CHARSETBANK_WIN | 0x02);  // SYMBOL_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xee);  // EASTEUROPE_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xcc);  // RUSSIAN_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xa1);  // GREEK_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xa2);  // TURKISH_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xb1);  // HEBREW_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xb2);  // ARABIC_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),      Flags.CHARSETBANK_WIN | 0xba);  // BALTIC_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),                      Flags.CHARSETBANK_WIN | 0xa3);  // VIETNAMESE_CHARSET      
    allCharsetAndOS.put(fromChars(toChars("")),                        Flags.CHARSETBANK_WIN | 0xde);  // THAI_CHARSET            
    allCharsetAndOS.put(fromChars(toChars("")),                      Flags.CHARSETBANK_WIN | 0x80);  // SHIFTJIS_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),               Flags.CHARSETBANK_WIN | 0x81);  // HANGUL_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),               Flags.CHARSETBANK_WIN | 0x86);  // GB2312_CHARSET
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_WIN | 0x88);  // CHINESEBIG5_CHARSET
    
    // Keys are Mac encoding numbers, looked up with the low 12 bits of a packed word whose bank is
    // CHARSETBANK_MAC; 0xfff maps to the same name as Windows charset 0x02.
    macEncodings.put(0x00,           strings[13]);
    macEncodings.put(0xfff,          strings[17]);
    macEncodings.put(0x01,           fromChars(toChars("")));
    macEncodings.put(0x02,           fromChars(toChars("")));
    macEncodings.put(0x03,           fromChars(toChars("")));
    macEncodings.put(0x04,           fromChars(toChars("")));
    macEncodings.put(0x05,           fromChars(toChars("")));
    macEncodings.put(0x06,           fromChars(toChars("")));
    macEncodings.put(0x07,           fromChars(toChars("")));
    macEncodings.put(0x15,           fromChars(toChars("")));
    macEncodings.put(0x19,           fromChars(toChars("")));
    macEncodings.put(0x1d,           fromChars(toChars("")));
    macEncodings.put(0x21,           fromChars(toChars("")));
    macEncodings.put(0x22,           fromChars(toChars("")));
    macEncodings.put(0x23,           fromChars(toChars("")));
    macEncodings.put(0x24,           fromChars(toChars("")));
    macEncodings.put(0x25,           fromChars(toChars("")));
    macEncodings.put(0x26,           fromChars(toChars("")));
    macEncodings.put(0x98,           fromChars(toChars("")));
    macEncodings.lock();
    
    allCharsetAndOS.put(strings[13],                        Flags.CHARSETBANK_MAC | 0x00);
    allCharsetAndOS.put(strings[17],                        Flags.CHARSETBANK_MAC | 0xfff);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x01);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x02);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x03);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x04);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x05);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x06);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x07);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x15);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x19);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x1d);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x21);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x22);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x23);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x24);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x25);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x26);
    allCharsetAndOS.put(fromChars(toChars("")),                   Flags.CHARSETBANK_MAC | 0x98);
    allCharsetAndOS.lock();
    
    // Read only through getXmlLang, keyed by the encoding names produced by checkEncoding.
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToXmlLang.lock();
    
    // Read only through getDir; it holds far fewer entries than the XML language table.
    encodingsToDir.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToDir.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToDir.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToDir.put(fromChars(toChars("")), fromChars(toChars("")));
    encodingsToDir.lock();
    
    // Used by newTextFontName when inclEncoding is true to replace a generic family name with the
    // value stored for it.
    genericWinTextFontFamilies.put(fromChars(toChars("")),               fromChars(toChars("")));
    genericWinTextFontFamilies.put(strings[9],              strings[2]);
    genericWinTextFontFamilies.put(fromChars(toChars("")),                  "");
    genericWinTextFontFamilies.put(fromChars(toChars("")),                      "");
    genericWinTextFontFamilies.put(fromChars(toChars("")),                       fromChars(toChars("")));
    genericWinTextFontFamilies.lock();

    genericMacTextFontFamilies.put(fromChars(toChars("")),               strings[5]);
    genericMacTextFontFamilies.put(strings[9],              strings[4]);
    genericMacTextFontFamilies.put(fromChars(toChars("")),                  "");
    genericMacTextFontFamilies.put(fromChars(toChars("")),                      "");
    genericMacTextFontFamilies.put(fromChars(toChars("")),                       fromChars(toChars("")));
    genericMacTextFontFamilies.lock();

    // Two of the three generic names map to the default music font name that was stored at class
    // initialization.
    genericMusicFontFamilies.put(fromChars(toChars("")),                     strings[27]);
    genericMusicFontFamilies.put(fromChars(toChars("")),            strings[27]);
    genericMusicFontFamilies.put(fromChars(toChars("")),                    fromChars(toChars("")));
    genericMusicFontFamilies.lock();

    // Any name in this set makes newFontName return an empty result instead of the name itself.
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(strings[9]);
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.add(fromChars(toChars("")));
    genericMusicXMLFamilies.lock();
  }
  
  /**
   * checkMacEncoding runs on every construction, but it does its work only the first time, because
   * macEncodingChecked is never cleared.
   */
  FontInfo(final Pdk fx, final Version version) {
    super(fx, Extag.OT_FONT_INFO, version);
    this.fx = fx;
    this.version = version;
    checkMacEncoding();
  }

  public short getCharsetAndOS() { return charsetAndOS; }
  public void setCharsetAndOS(final short val) { this.charsetAndOS = val; }
  public short getCharsetBank() { return (short)(charsetAndOS & Flags.CHARSETBANK_MASK); }
  /**
   * Clears the bank bits and then ORs in only the high 4 bits of val, leaving the charset number
   * untouched; for example, 0x20ee with val 0x1000 becomes 0x10ee.
   */
  public void setCharsetBank(final short val) { charsetAndOS &= ~Flags.CHARSETBANK_MASK; charsetAndOS |= val & Flags.CHARSETBANK_MASK; }
  public short getCharsetVal() { return (short)(charsetAndOS & Flags.CHARSETVAL_MASK); }
  /**
   * Keeps the bank and replaces the low 12 bits; for example, 0x20ee with val 0xa1 becomes 0x20a1,
   * and a val of 0x1234 is cut to 0x234.
   */
  public void setCharsetVal(final short val) { charsetAndOS &= ~Flags.CHARSETVAL_MASK; charsetAndOS |= val & Flags.CHARSETVAL_MASK; }
  public short getPitchAndFamily() { return pitchAndFamily; }
  public void setPitchAndFamily(final short val) { this.pitchAndFamily = val; }
  public String getFontName() { return fontName; }
  public String getEncoding() { if (!fontChecked) checkFont(); return encoding; }
  public static boolean isTextEncodingKnown() { return textEncodingKnown; }
  public static void setTextEncodingKnown(final boolean val) { textEncodingKnown = val; }
  public static boolean isTextEncodingMac() { return textEncodingMac; }
  public static void setTextEncodingMac(final boolean val) { textEncodingMac = val; }
  public static String getDefaultMusicFontName() { return defaultMusicFontName; }
  public static void setDefaultMusicFontName(final String val) { defaultMusicFontName = val; }
  /**
   * Returns -1 for a name that is not in allFonts; a font name with a packed word appended can
   * also be passed as the key.
   */
  public static short getDocumentFont(final String font) { return (short)allFonts.get(font); }
  public static String getXmlLang(final String encoding) { return encodingsToXmlLang.get(encoding); }
  public static String getDir(final String encoding) { return encodingsToDir.get(encoding); }
  
  /**
   * Only when fx reports the platform named by strings[15] does this decode a one-byte array with
   * the charset named by strings[13]; an UnsupportedEncodingException marks the Mac encoding as
   * unusable, and on other platforms the flag stays true.
   */
  private void checkMacEncoding() {
    try {
      if (!macEncodingChecked) {
        macEncodingOK = true;
        if (fx.finalePlatform().equals(strings[15])) {
          final byte[] macText1 = {(byte)0x20};
          try {
            @SuppressWarnings("unused")
            final String macText2 = new String(macText1, strings[13]);
          }
          catch (final UnsupportedEncodingException ex) {
            macEncodingOK = false;
          }
        }
        // Set after the test so that later constructions skip it; resetStatics does not clear this
        // flag.
        macEncodingChecked = true;
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[14]);
    }
  }
  
  @Override
  boolean create(short cmper, short inci) {
    // Clearing the flag makes the next lazy getter reclassify the new record instead of reusing
    // flags from the record held before.
    fontChecked = false;
    return super.create(cmper, inci);
  }
  
  @Override
  boolean create(short cmper) {
    return create(cmper, (short) 0);
  }
  
  /**
   * The encoding is emptied first so that checkFont starts fresh; if that first pass finds an
   * encoding other than strings[17], the same record is loaded again with the encoding field
   * already set, and the second load's result is returned.
   */
  @Override
  boolean load(short cmper, short inci) {
    try {
      fontChecked = false;
      encoding = "";
      boolean result = super.load(cmper, inci);
      checkFont();
      
      if (encoding.length() != 0 && !encoding.equals(strings[17])) {
        result = super.load(cmper, inci);
        checkFont();
      }
      return result;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[29]);
    }
  }
  
  @Override
  boolean load(short cmper) {
    return load(cmper, (short) 0);
  }
  
  @Override
  boolean previous(short cmper, short inci) {
    try {
      fontChecked = false;
      encoding = "";
      boolean result = super.previous(cmper, inci);
      checkFont();
      
      if (encoding.length() != 0 && !encoding.equals(strings[17])) {
        // The record reached by the move is reloaded by its own cmper and inci, read back from the
        // superclass, rather than by the arguments that were passed in.
        result = super.load(getCmper(), getInci());
        checkFont();
      }
      return result;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[18]);
    }
  }
  
  @Override
  boolean previous(short cmper) {
    return previous(cmper, (short) 0);
  }
  
  @Override
  boolean next(short cmper, short inci) {
    try {
      fontChecked = false;
      encoding = "";
      boolean result = super.next(cmper, inci);
      checkFont();
      
      if (encoding.length() != 0 && !encoding.equals(strings[17])) {
        // Follows the same reload rule as previous: the record just reached is loaded again when
        // checkFont finds an encoding other than strings[17].
        result = super.load(getCmper(), getInci());
        checkFont();
      }
      return result;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[23]);
    }
  }
  
  @Override
  boolean next(short cmper) {
    return next(cmper, (short) 0);
  }
  
  /**
   * Each of these getters runs checkFont only when the flags are stale, and otherwise returns the
   * cached flag.
   */
  public boolean isAsciiOnlyFont() { if (!fontChecked) checkFont(); return asciiOnlyFont; }
  public boolean isMusicFont() { if (!fontChecked) checkFont(); return musicFont; }
  public boolean isMusicTextFont() { if (!fontChecked) checkFont(); return musicTextFont; }
  public boolean isStandardTextFont() { if (!fontChecked) checkFont(); return standardTextFont; }
  public boolean isTextFont() { if (!fontChecked) checkFont(); return textFont; }

  /**
   * Creates a record named fontName for the given encoding, copying pitch-and-family from record
   * cmperSrc. If the encoding is not in the table (-1) and the source loads, the new record takes
   * the source's packed word, unless the source is ASCII-only and the new font is not, in which
   * case it takes the platform default of strings[13] or strings[12]. The new record is registered
   * in allFonts, and its number is returned, or -1 if create fails.
   */
  public static short createNewFont(Pdk fx, Version version, String fontName, String encoding, short cmperSrc) {
    try {
      FontInfo fontSrc = new FontInfo(fx, version);
      FontInfo fontDest = new FontInfo(fx, version);
      fontDest.encoding = encoding;
      fontDest.fontName = fontName;
      // findCharsetAndOS returns -1 for an unknown encoding, and both branches that follow use
      // that negative value as the signal to inherit a packed word.
      fontDest.charsetAndOS = findCharsetAndOS(encoding);
      
      if (fontSrc.load(cmperSrc)) {
        if (fontDest.charsetAndOS < 0) {
          if (FinaleFont.isAsciiOnlyFont(fx, fontSrc.fontName) && !FinaleFont.isAsciiOnlyFont(fx, fontDest.fontName)) {
            if (fx.finalePlatform().equals(strings[11])) {
              fontDest.charsetAndOS = findCharsetAndOS(strings[13]);
            }
            else {
              fontDest.charsetAndOS = findCharsetAndOS(strings[12]);
            }
          }
          else {
            fontDest.charsetAndOS = fontSrc.charsetAndOS;
          }
        }
        fontDest.pitchAndFamily = fontSrc.pitchAndFamily;
      }
      // Reached when the source failed to load or the fallback name was not in the table; 0 means
      // no bank and charset 0.
      if (fontDest.charsetAndOS < 0) {
        fontDest.charsetAndOS = 0;
      }
      if (!fontDest.create((short)-1)) {
        return -1;
      }
      // The key joins the name with the decimal packed word; for example, a name of Abc with
      // 0x2000 gives the key Abc8192.
      allFonts.put(fontDest.fontName + fontDest.charsetAndOS, fontDest.getCmper());
      // The bare name is mapped when no encoding was asked for, or when the name has no entry yet,
      // so an existing bare-name entry is kept for a font created with a specific encoding.
      if (encoding.length() == 0 || allFonts.get(fontDest.fontName) == -1) {
        allFonts.put(fontDest.fontName, fontDest.getCmper());
      }
      return fontDest.getCmper();
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[10]);
    }
  }
  
  /**
   * Fonts that are not standard text fonts always get strings[17]. A standard text font with
   * charset 0 uses the global encoding when it is known; otherwise the bank decides which table to
   * look in. Finally, a built-in text font whose lookup gave strings[17] is given a
   * platform-dependent encoding or an empty one.
   */
  private void checkEncoding() {
    try {
      short charset = getCharsetVal();
      
      if (standardTextFont) {
        // For example, a packed word of 0x2000 with textEncodingKnown true and textEncodingMac
        // false takes this branch and yields strings[12], without any table lookup.
        if (charset == 0 && textEncodingKnown) {
          encoding = (textEncodingMac && macEncodingOK) ? strings[13] : strings[12];
        }
        else {
          if (getCharsetBank() == Flags.CHARSETBANK_WIN) {
            encoding = winEncodings.get(charset);
          }
          else if (getCharsetBank() == Flags.CHARSETBANK_MAC) {
            encoding = macEncodings.get(charset);
            // When the Mac charset cannot be decoded, Mac charset 0 falls back to strings[12],
            // matching the fallback used elsewhere.
            if (!macEncodingOK && charset == 0) {
              encoding = strings[12];
            }
          }
          else {
            encoding = "";
          }
        }
        // A built-in text font whose bank belongs to the platform that fx does not report gets an
        // empty encoding; otherwise it gets that platform's default encoding.
        if (encoding.equals(strings[17]) && builtInTextFont) {
          if (fx.finalePlatform().equals(strings[11])) {
            if (getCharsetBank() == Flags.CHARSETBANK_MAC) {
              encoding = "";
            }
            else {
              encoding = strings[12];
            }
          }
          else {
            if (getCharsetBank() == Flags.CHARSETBANK_WIN) {
              encoding = "";
            }
            else {
              encoding = macEncodingOK ? strings[13] : strings[12];
            }
          }
        }
      }
      else {
        encoding = strings[17];
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[36]);
    }
  }

  /**
   * Record 0 counts as the music font whatever its name, and a record with an empty name counts as
   * a standard text font; any other record is classified by asking FinaleFont. Every path ends by
   * running checkEncoding and setting fontChecked.
   */
  private void checkFont() {
    try {
      if (getCmper() == 0) {
        musicFont = true;
        musicTextFont = false;
        textFont = false;
        standardTextFont = false;
        builtInTextFont = false;
        asciiOnlyFont = false;
        checkEncoding();
        fontChecked = true;
        return;
      }
      if (fontName.length() == 0) {
        musicFont = false;
        musicTextFont = false;
        textFont = true;
        standardTextFont = true;
        builtInTextFont = false;
        asciiOnlyFont = false;
        checkEncoding();
        fontChecked = true;
        return;
      }
      
      musicFont = FinaleFont.isMusicFont(fx, fontName);
      musicTextFont = FinaleFont.isMusicTextFont(fontName);
      builtInTextFont = FinaleFont.isTextFont(fx, fontName);
      // Percussion, chord and other special fonts are excluded from text fonts, just like music
      // and music-text fonts.
      boolean specialFont = FinaleFont.isPercussionFont(fx, fontName) || FinaleFont.isChordFont(fontName) || FinaleFont.isSpecialFont(fontName);
      textFont = musicFont == false && musicTextFont == false && specialFont == false;
      
      // a text font is a standard text font unless it is ASCII-only
      standardTextFont = false;
      asciiOnlyFont = false;
      if (textFont) {
        asciiOnlyFont = FinaleFont.isAsciiOnlyFont(fx, fontName);
        standardTextFont = !asciiOnlyFont;
      }
      checkEncoding();
      fontChecked = true;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[16]);
    }
  }
  
  /**
   * Builds strings[42], then, when includeTag is set on FIN_2K9 or later, a tag chosen by
   * musicFont, then a parenthesised part: strings[41] for record 0 on FIN_2K4 or later, or
   * otherwise the name and decimal packed word, such as (Abc,8192). musicFont is read directly, so
   * it reflects the last checkFont.
   */
  public String carets(boolean includeTag) {
    try {
      final StringBuffer result = new StringBuffer(strings[42]);
      if (includeTag && getVersion().GE(Version.FIN_2K9)) {
        if (musicFont) {
          result.append(strings[43]);
        }
        else {
          result.append(strings[44]);
        }
      }
      result.append('(');
      if (getCmper() == 0 && getVersion().GE(Version.FIN_2K4)) {
        result.append(strings[41]);
      }
      else {
        result.append(fontName);
        result.append(',');
        result.append(Integer.toString(charsetAndOS));
      }
      result.append(')');
      return result.toString();
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[45]);
    }
  }
  
  /**
   * Appends strings[26], the given cmper and the inci text from Efx.carets to the single-argument
   * form; the cmper argument is printed as passed, not the record actually held.
   */
  public String carets(boolean includeTag, short cmper, short inci) {
    try {
      final StringBuffer result = new StringBuffer(carets(includeTag));
      result.append(strings[26]);
      result.append(cmper);
      result.append("");
      result.append(Efx.carets(inci, getVersion()));
      return result.toString();
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[25]);
    }
  }
  
  /**
   * The current default music font name counts as a music font even when FinaleFont does not
   * report it as one.
   */
  public static boolean isMusicFont(Pdk fx, String fontName) {
    if (fontName.equals(defaultMusicFontName)) {
      return true;
    }
    return FinaleFont.isMusicFont(fx, fontName);
  }
  
  /**
   * With addIfMissing set, fontNameToNum may ask fx and add the name to the cache; without it,
   * only names already in allFonts can load, and a missing name returns false without any load.
   */
  public boolean loadFont(String tryFont, boolean addIfMissing) {
    try {
      if (addIfMissing) {
        return load(fontNameToNum(fx, version, tryFont));
      }
      else {
        short cmper = (short) allFonts.get(tryFont);
        if (cmper < 0) {
          return false;
        }
        return load(cmper);
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[33]);
    }
  }
  
  /**
   * Because addIfMissing is false, this finds only fonts already in allFonts and returns null for
   * any other name.
   */
  public static FontInfo findFont(Pdk fx, Version version, String fontName) {
    FontInfo fontInfo = new FontInfo(fx, version);
    if (fontInfo.loadFont(fontName, false)) {
      return fontInfo;
    }
    return null;
  }
  
  // returns -1 if the font is not present, the font number if present
  public static short getEngraverFontSet(Pdk fx, Version version) {
    try {
      // The lookup happens once after each resetStatics; later calls return the cached number or
      // -1 without searching again.
      if (engraverFontSet < -1) {
        FontInfo engraverFont = findFont(fx, version, strings[31]);
        if (engraverFont == null) {
          engraverFontSet = -1;
        }
        else {
          engraverFontSet = engraverFont.getCmper();
        }
      }
      return engraverFontSet;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[32]);
    }
  }
  
  /**
   * Clears the per-document caches and rebuilds allFonts by scanning records; the Mac-encoding and
   * AWT checks are not reset.
   */
  public static void resetStatics(Pdk fx, Version version) {
    try {
      engraverFontSet = -2;
      textEncodingKnown = false;
      textEncodingMac = false;
      defaultMusicFontName = strings[27];
      fontEncodings.clear();
      unknownEncodings.clear();
      initializeAllFonts(fx, version);
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[28]);
    }
  }
  
  /**
   * Picks an order of preference among three candidate fonts (strings[7], strings[1] and
   * strings[8]) from the prefix of textTry, and stops at the first one that loads; for example,
   * textTry equal to strings[9] tries 7, then 1, then 8. The first three branches may add fonts to
   * the cache, while the last tries only cached fonts before adding strings[1].
   */
  public boolean loadEngraverText(String textTry, boolean useDefaultDefault) {
    try {
      boolean success = false;
      if (textTry.startsWith(strings[2]) || textTry.startsWith(strings[4]) || textTry.equals(strings[9])) {
        success = loadFont(strings[7], true);
        if (!success) {
          success = loadFont(strings[1], true);
          if (!success) {
            success = loadFont(strings[8], true);
          }
        }
      }
      else if (textTry.startsWith(strings[5])) {
        success = loadFont(strings[1], true);
        if (!success) {
          success = loadFont(strings[8], true);
          if (!success) {
            success = loadFont(strings[7], true);
          }
        }
      }
      else if (textTry.startsWith(strings[6])) {
        success = loadFont(strings[8], true);
        if (!success) {
          success = loadFont(strings[1], true);
          if (!success) {
            success =  loadFont(strings[7], true);
          }
        }
      }
      else {
        success = loadFont(strings[1], false);
        if (!success) {
          success = loadFont(strings[7], false);
          if (!success) {
            success = loadFont(strings[8], false);
          }
        }
        if (!success) {
          success = loadFont(strings[1], true);
        }
      }
      return success;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[3]);
    }
  }
  
  /**
   * A cache hit returns the stored encoding. On a miss, the record is loaded and its encoding
   * cached; if the load fails, the number is added to unknownEncodings and the sentinel is
   * returned, without being cached.
   */
  public static String findEncoding(Pdk fx, Version version, short fontNum) {
    try {
      String encoding = fontEncodings.get(fontNum);
      
      if (encoding.equals(UNKNOWN_ENCODING)) {
        FontInfo fontInfo = new FontInfo(fx, version);
        if (fontInfo.load(fontNum)) {
          encoding = fontInfo.getEncoding();
          fontEncodings.put(fontNum, encoding);
        }
        else {
          unknownEncodings.add(fontNum);
          encoding = UNKNOWN_ENCODING;
        }
      }
      return encoding;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[37]);
    }
  }
  
  public static boolean isUnknownEncoding(short fontNum) {
    return unknownEncodings.contains(fontNum);
  }
  
  /**
   * Scans record numbers from 0 upward and stops at the first that fails to load, so records
   * beyond a gap are not cached; when names repeat, the lowest record number wins.
   */
  private static void initializeAllFonts(Pdk fx, Version version) {
    try {
      allFonts.clear();
      FontInfo fontInfo = new FontInfo(fx, version);
      short cmper = 0;
      while (fontInfo.load(cmper)) {
        if (!allFonts.containsKey(fontInfo.fontName)) {
          allFonts.put(fontInfo.fontName, cmper);
        }
        if (!allFonts.containsKey(fontInfo.fontName + fontInfo.charsetAndOS)) {
          allFonts.put(fontInfo.fontName + fontInfo.charsetAndOS, cmper);
        }
        cmper++;
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[34]);
    }
  }
  
  // map a font name into a cmper, caching the result by name and by name plus charset
  public static short fontNameToNum(Pdk fx, Version version, String fontName) {
    try {
      // A cached record number is returned without consulting fx or loading anything.
      short currFont = (short) allFonts.get(fontName);
      
      if (currFont >= 0) {
        return currFont;
      }
      
      // The number from fx is returned even if loading it fails, but it is cached only after a
      // successful load.
      currFont = fx.fontNameToNum(fontName);
      FontInfo fontInfo = new FontInfo(fx, version);
      if (fontInfo.load(currFont)) {
        if (!allFonts.containsKey(fontName)) {
          allFonts.put(fontName, currFont);
        }
        if (!allFonts.containsKey(fontName + fontInfo.charsetAndOS)) {
          allFonts.put(fontName + fontInfo.charsetAndOS, currFont);
        }
      }
      return currFont;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }
  
  /**
   * Only the first token is examined: on the platform named by strings[11], the Mac table is used,
   * and on others the Windows table; a generic name is replaced only when inclEncoding is set. An
   * input with no tokens returns an empty string.
   */
  public static String newTextFontName(Pdk fx, String origFont, int charset, boolean inclEncoding) {
    try {
      boolean isMac = fx.finalePlatform().equals(strings[11]);
      StringTokenizer fonts = new StringTokenizer(origFont, "");
      for (int x = 0, ct = fonts.countTokens(); x < ct; x++) {
        String currFont = fonts.nextToken();
        if (isMac) {
          if (genericMacTextFontFamilies.containsKey(currFont)) {
            return inclEncoding ? genericMacTextFontFamilies.get(currFont) : currFont;
          }
          return currFont;
        }
        else {
          if (genericWinTextFontFamilies.containsKey(currFont)) {
            return inclEncoding ? genericWinTextFontFamilies.get(currFont) : currFont;
          }
          return currFont;
        }
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[24]);
    }
    return "";
  }
  
  // output a new music font name from a list of music font names
  public static String newMusicFontName(Pdk fx, String origNames) {
    try {
      StringTokenizer fonts = new StringTokenizer(origNames, "");
      String origName = "";
      // The first token that is a built-in music font, or a generic family, decides the result; if
      // none matches, the first token is returned, or an empty string when there are no tokens.
      for (int x = 0, ct = fonts.countTokens(); x < ct; x++) {
        String currFont = fonts.nextToken();
        if (FinaleFont.isBuiltinMusicFont(fx, currFont)) {
          return currFont;
        }
        if (genericMusicFontFamilies.containsKey(currFont)) {
          return genericMusicFontFamilies.get(currFont);
        }
        if (origName.length() == 0) {
          origName = currFont;
        }
      }
      return origName;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[30]);
    }
  }
  
  /**
   * Looks only at the first token, which is returned unless it is a generic MusicXML family; an
   * input with no tokens returns an empty string.
   */
  public static String newFontName(String origName, boolean popUp) {
    try {
      StringTokenizer fonts = new StringTokenizer(origName, "");
      for (int x = 0, ct = fonts.countTokens(); x < ct; x++) {
        String currFont = fonts.nextToken();
        // generic MusicXML font families map to no specific font
        if (!genericMusicXMLFamilies.contains(currFont)) {
          return currFont;
        }
        return "";
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[30]);
    }
    return "";
  }
  
  /**
   * Reads two system properties on the first call and caches the verdict; the desktop property
   * defaults to an empty string when it is absent.
   */
  private static boolean canUseAwtFont() {
    try {
      if (awtFontUseChecked) {
        return awtFontUseOK;
      }
      
      Properties sysProps = System.getProperties();
      String osName = sysProps.getProperty(strings[21]);
      String desktopName = sysProps.getProperty(strings[20], "");
      
      // Font.decode() is avoided for one OS and desktop combination
      awtFontUseOK = !(osName.startsWith(strings[19]) && desktopName.startsWith(strings[11]));
      
      awtFontUseChecked = true;
      return awtFontUseOK;
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[22]);
    }
  }
  
  public static boolean isFontPresent(Pdk fx, String fontName) {
    try {
      if (canUseAwtFont()) {
        // The family that AWT resolves for the name must equal the name itself, so a font that AWT
        // substitutes for an absent one fails the test.
        return Font.decode(fontName).getFamily().equals(fontName);
      }
      else {
        return FinaleFont.isStandardFont(fx, fontName);
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[35]);
    }
  }
  
  /**
   * Works like the single-argument form but passes a size inside the decoded spec, such as Abc 12;
   * a size of 0 or less is left out.
   */
  public static boolean isFontPresent(Pdk fx, String fontName, int fontSize) {
    try {
      if (canUseAwtFont()) {
        String fontSpec = fontName + ' ' + fontSize;
        if (fontSize <= 0) {
          fontSpec = fontName;
        }
        return Font.decode(fontSpec).getFamily().equals(fontName);
      }
      else {
        return FinaleFont.isStandardFont(fx, fontName);
      }
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[40]);
    }
  }
  
  /**
   * Normalises the name with newFontName; for versions before FIN_2012, it keys the cache by name
   * plus the packed word of the encoding, with ASCII-only fonts forced to strings[38]. For
   * example, name Abc and an encoding packing to 8192 gives the key Abc8192. If no record exists,
   * one is created from the current record; the method returns true when that record is already
   * held, and otherwise loads it.
   */
  public boolean loadFontNameEncoding(String fontName, String encoding) {
    try {
      String newFontName = newFontName(fontName, true);
      String fontEncoding = "";
      if (version.LT(Version.FIN_2012)) {
        fontEncoding = encoding;
        if (FinaleFont.isAsciiOnlyFont(fx, fontName)) {
          fontEncoding = strings[38];
        }
      }
      String keyName = newFontName;
      if (fontEncoding.length() > 0) {
        keyName += findCharsetAndOS(fontEncoding);
      }
      short cmper = getDocumentFont(keyName);
      // A result of 0 also leads to creating a record, as does the -1 returned for a missing key.
      if (cmper <= 0) {
        cmper = createNewFont(fx, version, newFontName, fontEncoding, getCmper());
      }
      if (cmper < 0) {
        return false;
      }
      if (cmper == getCmper()) {
        return true;
      }
      return load(cmper);
    }
    catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[39]);
    }
  }
  
  /**
   * Returns -1 for an encoding name that is not in the table, which callers test with a
   * less-than-zero check.
   */
  public static short findCharsetAndOS(String encoding) {
    return (short)allCharsetAndOS.get(encoding);
  }

  /**
   * Only a one-character string is changed, by flipping the low bit of its single char; empty and
   * longer strings pass through as their plain char array.
   */
  private static char[] toChars(final String str) {
    char[] result = str.toCharArray();
    if (result.length < 2) {
      if (result.length == 0) return result;
      result[0] ^= 1;
    }
    return result;
  }
  
  /**
   * Each char is XORed in place with a value chosen by its position modulo 5, and the result is
   * interned, so equal results share one String instance.
   */
  private static String fromChars(final char[] in) {
    for (int x = 0; x < in.length; x++) {
      in[x] ^= x % 5 == 0 ? 0x15 : x % 5 == 1 ? 0x35 : x % 5 == 2 ? 0x11 : x % 5 == 3 ? 0x73 : 1;
    }
    return new String(in).intern();
  }
}
