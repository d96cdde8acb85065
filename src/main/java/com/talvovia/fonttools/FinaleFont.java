/*
 * Keeps per-instance glyph lookup tables and static tables that sort font names into categories.
 * The instance getters only read protected maps. Those maps map integer character codes to glyph
 * names and names back to codes, for general symbols, noteheads, accidentals and chord symbols.
 * findFont checks the name against six category sets in a fixed order and hands it to the first
 * matching font class's getFont. The static initializers decode every font name with toChars then
 * fromChars, fill each set or map, and then lock it. Static initialization runs in textual order,
 * so the constants array must be built before any field or block that reads it.
 */
package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;
import com.talvovia.finaletools.Version;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

/**
 * findFont returns MusicFont, MusicTextFont, PercussionFont, TextFont, ChordFont and SpecialFont
 * results as FinaleFont, so each of those getFont results must be assignable to this type.
 */
public abstract class FinaleFont {

    /**
     * names maps a code to a glyph name and symbols maps a name back to a code; parents maps a
     * code to a further name. None of them is written in this class, only read by the getters
     * below.
     */
    protected final IntStringHashMap names = new IntStringHashMap();
    protected final IntStringHashMap parents = new IntStringHashMap();
    protected final StringIntHashMap symbols = new StringIntHashMap();

    /**
     * noteheadOpen and noteheadClosed are the two name-to-code maps that getNotehead picks between
     * by its filled flag; noteheadNames and noteheadFilled go the other way, from code to string.
     */
    protected final IntStringHashMap noteheadNames = new IntStringHashMap();
    protected final IntStringHashMap noteheadFilled = new IntStringHashMap();
    protected final StringIntHashMap noteheadOpen = new StringIntHashMap();
    protected final StringIntHashMap noteheadClosed = new StringIntHashMap();
    /**
     * Accidental tables come as a pair: acciNames looks up by code, and acciSymbols looks up by
     * name.
     */
    protected final IntStringHashMap acciNames = new IntStringHashMap();
    protected final StringIntHashMap acciSymbols = new StringIntHashMap();

    /**
     * Chord tables come as a pair like the accidental ones, read only through getChordName,
     * hasChordSymbol and getChordSymbol.
     */
    protected final IntStringHashMap chordNames = new IntStringHashMap();
    protected final StringIntHashMap chordSymbols = new StringIntHashMap();

    // ---------------------------------------------------------------------------

    private static final String[] constants =
        {
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars(""))
        };

    /**
     * Category sets are filled once in the static blocks and locked right after filling. findFont
     * consults musicFonts, musicTextFonts, percussionFonts, textFonts, chordFonts and
     * specialFonts; builtinMusicFonts and handwrittenFonts are read only by their own is-methods.
     */
    protected static final StringHashSet musicFonts = new StringHashSet();
    protected static final StringHashSet builtinMusicFonts = new StringHashSet();
    protected static final StringHashSet handwrittenFonts = new StringHashSet();
    protected static final StringHashSet musicTextFonts = new StringHashSet();
    protected static final StringHashSet percussionFonts = new StringHashSet();
    protected static final StringHashSet chordFonts = new StringHashSet();
    protected static final StringHashSet specialFonts = new StringHashSet();

    /**
     * asciiOnlyFonts and standardFonts are read only by isAsciiOnlyFont and isStandardFont, never
     * by findFont.
     */
    protected static final StringHashSet textFonts = new StringHashSet();
    protected static final StringHashSet asciiOnlyFonts = new StringHashSet();
    protected static final StringHashSet standardFonts = new StringHashSet();

    /**
     * Both maps go from one font name to another: genericFont reads genericFonts and
     * matchingPercussionFont reads matchPercFonts. matchPercFonts gets constants[3] as a
     * constructor argument.
     */
    protected static final StringStringHashMap genericFonts = new StringStringHashMap();
    protected static final StringStringHashMap matchPercFonts = new StringStringHashMap(constants[3]);

    /**
     * FinaleFontRuntimeException.toString increments this counter, and getMessage reads it to
     * decide whether to flip MusicFont.flag.
     */
    public static int counter;

    // ---------------------------------------------------------------------------

    public boolean hasName(int code) {
        // Call this before getName to tell an unmapped code apart from a mapped one. What get
        // yields for an absent key is up to IntStringHashMap.
        return names.containsKey(code);
    }

    // ---------------------------------------------------------------------------

    public String getName(int code) {
        return names.get(code);
    }

    // ---------------------------------------------------------------------------

    public String getParent(int code) {
        return parents.get(code);
    }

    // ---------------------------------------------------------------------------

    public boolean hasSymbol(String name) {
        return symbols.containsKey(name);
    }

    // ---------------------------------------------------------------------------

    public int getSymbol(String name) {
        // What comes back for a name not in symbols is decided by StringIntHashMap.get; call
        // hasSymbol first when that matters.
        return symbols.get(name);
    }

    // ----------------------------------------------------------------------

    public String getNoteheadName(int code) {
        return noteheadNames.get(code);
    }

    // ---------------------------------------------------------------------------

    public String getNoteheadFilled(int code) {
        return noteheadFilled.get(code);
    }

    // ---------------------------------------------------------------------------

    public int getNoteheadClosed(String name) {
        return noteheadClosed.get(name);
    }

    // ---------------------------------------------------------------------------

    public int getNoteheadOpen(String name) {
        return noteheadOpen.get(name);
    }

    // ---------------------------------------------------------------------------

    public int getNotehead(String name, boolean filled) {
        // A true flag reads noteheadClosed and a false flag reads noteheadOpen. For example,
        // getNotehead(n, true) gives the same as getNoteheadClosed(n).
        return filled? noteheadClosed.get(name): noteheadOpen.get(name);
    }

    // ----------------------------------------------------------------------------

    public String getAcciName(int code) {
        return acciNames.get(code);
    }

    // ---------------------------------------------------------------------------

    public boolean hasAcciSymbol(String name) {
        // There is no code-to-existence check for accidentals, only this name check against
        // acciSymbols.
        return acciSymbols.containsKey(name);
    }

    // ----------------------------------------------------------------------------

    public int getAcciSymbol(String name) {
        return acciSymbols.get(name);
    }

    // ----------------------------------------------------------------------------

    public String getChordName(int code) {
        return chordNames.get(code);
    }

    // ---------------------------------------------------------------------------

    public boolean hasChordSymbol(String name) {
        // The chord check mirrors the accidental check, testing only the name-keyed chordSymbols
        // map.
        return chordSymbols.containsKey(name);
    }

    // ----------------------------------------------------------------------------

    public int getChordSymbol(String name) {
        return chordSymbols.get(name);
    }

    // ---------------------------------------------------------------------------

    /**
     * Find the font for the given name.  For a name that is not in any known list, return null if knownOnly
     * is true, otherwise a music font if mfDefault is true and a text font if not.  Any failure is wrapped
     * in a FinaleFontRuntimeException.
     */
    public static FinaleFont findFont(Pdk pdk, String name, boolean knownOnly, boolean mfDefault) {
        // The first set containing the name wins, in this order: music, music text, percussion,
        // text, chord, special. For example, constants[3] is in both percussionFonts and
        // standardFonts, but standardFonts is never checked here, so it resolves through
        // PercussionFont.getFont.
        try
            {
                if (musicFonts.contains(name)) {
                    return MusicFont.getFont(pdk, name);
                }
                if (musicTextFonts.contains(name)) {
                    return MusicTextFont.getFont(pdk, name);
                }
                if (percussionFonts.contains(name)) {
                    return PercussionFont.getFont(pdk, name);
                }
                if (textFonts.contains(name)) {
                    return TextFont.getFont(pdk, name);
                }
                if (chordFonts.contains(name)) {
                    return ChordFont.getFont(pdk, name);
                }
                if (specialFonts.contains(name)) {
                    return SpecialFont.getFont(pdk, name);
                }
                // This is reached only when none of the six sets holds the name. Names listed only
                // in the handwritten, built-in, ASCII-only or standard sets also end up here.
                if (knownOnly) {
                    return null;
                }
                if (mfDefault) {
                    return MusicFont.getFont(pdk, name);
                }
                else {
                    return TextFont.getFont(pdk, name);
                }
            }
        catch(Exception e)
            {
                // Any exception from a getFont call is rethrown as a runtime exception labelled
                // with constants[2]. If the caught exception is already a
                // FinaleFontRuntimeException, its constructor keeps the inner source and cause
                // instead.
                throw new FinaleFontRuntimeException(e, constants[2]);
            }
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font one of the known ASCII-only fonts?
     */
    public static boolean isAsciiOnlyFont(Pdk pdk, String name) {
        // The pdk argument is not consulted; the answer is set membership alone.
        if (asciiOnlyFonts.contains(name)) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font a music font built into this Finale version?
     */
    public static boolean isBuiltinMusicFont(Pdk pdk, String name) {
        // Membership uses the exact name. constants[0] counts only when the Finale version is at
        // least FIN_2010; every other member always counts.
        if (builtinMusicFonts.contains(name)) {
            if (name.equals(constants[0])) {
                return pdk.getVersion().GE(Version.FIN_2010);
            }
            else {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    public static boolean isChordFont(String name) {
        // Unlike most of the is-methods, this one takes no Pdk.
        return chordFonts.contains(name);
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font one of the known handwritten fonts?
     */
    public static boolean isHandwrittenFont(Pdk pdk, String name) {
        // Only the name matters here; pdk is ignored.
        if (handwrittenFonts.contains(name)) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font one of the known music fonts?
     */
    public static boolean isMusicFont(Pdk pdk, String name) {
        // The answer matches what findFont uses for its first branch, musicFonts, with pdk unused.
        if (musicFonts.contains(name)) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    public static boolean isMusicTextFont(String name) {
        return musicTextFonts.contains(name);
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font one of the well-known percussion fonts?
     */
    public static boolean isPercussionFont(Pdk pdk, String name) {
        // This test uses the same set as findFont's third branch.
        if (percussionFonts.contains(name)) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    public static boolean isSpecialFont(String name) {
        return specialFonts.contains(name);
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font a standard font of this Finale version?
     */
    public static boolean isStandardFont(Pdk pdk, String name) {
        // Prefixes are tested in order, so a member starting with both constants[0] and
        // constants[1] gets the FIN_2010 rule. A member starting with constants[1] alone needs
        // FIN_2011. Other members always count, and a name outside the set is always false.
        if (standardFonts.contains(name)) {
            if (name.startsWith(constants[0])) {
                return pdk.getVersion().GE(Version.FIN_2010);
            }
            else if (name.startsWith(constants[1])) {
                return pdk.getVersion().GE(Version.FIN_2011);
            }
            else {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified font one of the well-known text fonts?
     */
    public static boolean isTextFont(Pdk pdk, String name) {
        // This test uses the same set as findFont's fourth branch, with pdk unused.
        if (textFonts.contains(name)) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    public static String matchingPercussionFont(Pdk pdk, String name) {
        // This is a direct lookup in matchPercFonts; pdk is not used.
        return matchPercFonts.get(name);
    }

    // ---------------------------------------------------------------------------

    public static String genericFont(Pdk pdk, String name) {
        // This is a direct lookup in genericFonts; pdk is not used.
        return genericFonts.get(name);
    }

    // ---------------------------------------------------------------------------

    // First decoding step: a single-character string has its character XORed with 0x11.
    private static char[]
    toChars(String str)
    {
        // This is the first decoding step. Only a one-character input is changed; empty input and
        // input of two or more characters come back as the same array untouched.
        char[] buf = str.toCharArray();

        if (buf.length >= 2)
            {
                return buf;
            }

        if(buf.length == 0)
            {
                return buf;
            }

        // For example, 'A' (0x41) XOR 0x11 becomes 'P' (0x50).
        buf[0] ^= 0x11;
        return buf;
    }

    // ---------------------------------------------------------------------------

    // Second decoding step: XOR each character with a five-value rotating key, then intern.
    private static String
    fromChars(char[] buf)
    {
        // The key is chosen by idx % 5 and cycles 8, 91, 42, 21, 17. For example, 'a' (0x61) at
        // index 0 becomes 'i' (0x69), and index 5 uses key 8 again. XOR undoes itself, so running
        // the loop twice restores the input.
        int idx = 0;

        // The length test keeps an empty array out of the do-while, which would otherwise read
        // buf[0] and throw ArrayIndexOutOfBoundsException.
        if(buf.length > 0) do
            {
                char c = buf[idx];
                switch(idx % 5)
                    {
                        case 0: c = (char)(c ^  8); break;
                        case 1: c = (char)(c ^ 91); break;
                        case 2: c = (char)(c ^ 42); break;
                        case 3: c = (char)(c ^ 21); break;
                        default: c = (char)(c ^ 17); break;
                    }
                buf[idx] = c;
                idx += 1;
            }
        while(idx < buf.length);

        // Interning makes equal decoded names share one instance. isBuiltinMusicFont still
        // compares with equals.
        return new String(buf).intern();
    }

    static {

        // This block runs after constants is built, so constants[0] and constants[3] are
        // available. Each set is locked once its adds are done.
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(constants[0]);
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.add(fromChars(toChars("")));
        musicFonts.lock();

        // constants[0] is both a built-in music font and a handwritten one; isBuiltinMusicFont
        // applies the version test to it.
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(fromChars(toChars("")));
        builtinMusicFonts.add(constants[0]);
        builtinMusicFonts.lock();

        handwrittenFonts.add(fromChars(toChars("")));
        handwrittenFonts.add(constants[0]);
        handwrittenFonts.lock();

        // Music-text names are matched in findFont's second branch, after musicFonts, so a name in
        // both sets goes to MusicFont.
        musicTextFonts.add(fromChars(toChars("")));
        musicTextFonts.add(fromChars(toChars("")));
        musicTextFonts.add(fromChars(toChars("")));
        musicTextFonts.add(fromChars(toChars("")));
        musicTextFonts.add(fromChars(toChars("")));
        musicTextFonts.add(fromChars(toChars("")));
        musicFonts.lock();

        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.add(fromChars(toChars("")));
        textFonts.lock();

        asciiOnlyFonts.add(fromChars(toChars("")));
        asciiOnlyFonts.add(fromChars(toChars("")));
        asciiOnlyFonts.add(fromChars(toChars("")));
        asciiOnlyFonts.lock();

        // constants[3] is added here and also to standardFonts, and it is a value in
        // matchPercFonts.
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(constants[3]);
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.add(fromChars(toChars("")));
        percussionFonts.lock();

        chordFonts.add(fromChars(toChars("")));
        chordFonts.add(fromChars(toChars("")));
        chordFonts.add(fromChars(toChars("")));
        chordFonts.add(fromChars(toChars("")));
        chordFonts.add(fromChars(toChars("")));
        chordFonts.lock();

        // Special fonts are the last set findFont checks before its knownOnly and default
        // fallbacks.
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.add(fromChars(toChars("")));
        specialFonts.lock();
    }

    static {

        // Each standard name is tested by isStandardFont, where constants[0] and constants[1]
        // prefixes add version conditions.
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(constants[3]);
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(constants[0]);
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));
        standardFonts.add(fromChars(toChars("")));

        // Two different keys map to constants[3], and constants[0] is also a key, so a name from
        // one category can map into another.
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), constants[3]);
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(constants[0], fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), constants[3]);
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        matchPercFonts.lock();

        // constants[0] is a key here as well. Every key and value is decoded before the map is
        // locked.
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(constants[0], fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.put(fromChars(toChars("")), fromChars(toChars("")));
        genericFonts.lock();
    }

    // ---------------------------------------------------------------------------

}
