/*
 * Picks a text-encoding label for a string by testing it against a fixed series of compiled
 * regular expressions and returning the label paired with the first one that finds a match.
 * getEncoding drives the search: a version check can skip matching entirely, then comes an ascii
 * pattern, then the pattern remembered from the previous successful match, then one of two
 * platform-dependent pattern lists. matchFound performs each test and records the winning pattern
 * and label in instance fields, so one call's result steers the next. Pattern sources, most labels
 * and the error messages are built at class load through decodeChars and decodeString.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
final class CharsetChooser {

    /**
     * Supplies the platform name that selects the pattern list and, for newer versions, the
     * encoding that getEncoding returns directly.
     */
    private final Pdk fx;
    /**
     * Compared against FIN_2012 in getEncoding; at or above it, no pattern is consulted.
     */
    private final Version version;

    CharsetChooser(final Pdk fx, final Version version) { 
        this.fx = fx;
        this.version = version;
    }

    /**
     * Cache of the most recent successful match, shared across calls on this instance and cleared
     * when getEncoding finds no match. An empty lastEncoding means there is no reusable entry, so
     * an ascii match, which records an empty label, is never reused.
     */
    private Pattern lastPattern = null;
    private String lastEncoding = "";

    /**
     * Uses find, so a match anywhere in str counts, not only a whole-string match. The cache is
     * updated only on success; a failed test leaves the previous entry in place. A null str makes
     * matcher throw NullPointerException, which is rewrapped here with strings[27] as the message.
     */
    private boolean matchFound(final Pattern pattern, final String encoding, final String str) {            
        try {
            boolean matchFound = pattern.matcher(str).find();
            if (matchFound) { 
                lastPattern = pattern;
                lastEncoding = encoding;
            }
            return matchFound;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[27]);
        }
    }

    // assigned in the static initializer
    private static final Pattern ascii;
    private static final Pattern hebrew;
    private static final Pattern arabic;
    private static final Pattern win1250;
    private static final Pattern win1251;
    private static final Pattern win1252;
    private static final Pattern win1253;
    private static final Pattern win1254;
    private static final Pattern win1255;
    private static final Pattern win1256;
    private static final Pattern win1257;
    private static final Pattern win1258;
    private static final Pattern macRoman;
    private static final Pattern macCentralEurope;
    private static final Pattern macGreek;
    private static final Pattern macCyrillic;
    private static final Pattern macTurkish;
    private static final Pattern sjis;
    private static final Pattern big5;
    private static final Pattern eucKr;
    private static final Pattern eucCn;
    private static final Pattern ms874;
    private static final Pattern ms932;
    private static final Pattern ms936;
    private static final Pattern ms949;
    private static final Pattern ms950;
    private static final Pattern whitespace;

    /**
     * Indexed by position from getEncoding, matchFound and hasWhitespace. It is declared before
     * the static block, so Java's textual initialization order fills it first. Reordering entries
     * changes which label each pattern returns.
     */
    private static final String[] strings = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    static {
        ascii = Pattern.compile(decodeString(decodeChars("")));
        hebrew = Pattern.compile(decodeString(decodeChars("")));
        arabic = Pattern.compile(decodeString(decodeChars("")));
        win1250 = Pattern.compile(decodeString(decodeChars("")));
        win1251 = Pattern.compile(decodeString(decodeChars("")));
        win1252 = Pattern.compile(decodeString(decodeChars("")));
        win1253 = Pattern.compile(decodeString(decodeChars("")));
        win1254 = Pattern.compile(decodeString(decodeChars("")));
        win1255 = Pattern.compile(decodeString(decodeChars("")));
        win1256 = Pattern.compile(decodeString(decodeChars("")));
        win1257 = Pattern.compile(decodeString(decodeChars("")));
        win1258 = Pattern.compile(decodeString(decodeChars("")));
        macRoman = Pattern.compile(decodeString(decodeChars("")));
        macCentralEurope = Pattern.compile(decodeString(decodeChars("")));
        macGreek = Pattern.compile(decodeString(decodeChars("")));
        macCyrillic = Pattern.compile(decodeString(decodeChars("")));
        macTurkish = Pattern.compile(decodeString(decodeChars("")));
        sjis = Pattern.compile(decodeString(decodeChars("")));
        big5 = Pattern.compile(decodeString(decodeChars("")));
        eucKr = Pattern.compile(decodeString(decodeChars("")));
        eucCn = Pattern.compile(decodeString(decodeChars("")));
        ms874 = Pattern.compile(decodeString(decodeChars("")));
        ms932 = Pattern.compile(decodeString(decodeChars("")));
        ms936 = Pattern.compile(decodeString(decodeChars("")));
        ms949 = Pattern.compile(decodeString(decodeChars("")));
        ms950 = Pattern.compile(decodeString(decodeChars("")));
        whitespace = Pattern.compile(decodeString(decodeChars("")));
    }

    /**
     * Static and cache-free: it only reports whether the whitespace pattern finds a match
     * somewhere in str.
     */
    public static boolean hasWhitespace(final String str) {
        try {
            return whitespace.matcher(str).find();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[28]);
        }
    }

    public String getEncoding(final String str) {
        try {
            // For versions from FIN_2012 on, the encoding comes from fx, and the cache is neither
            // read nor written.
            if (version.GE(Version.FIN_2012))
                return fx.getUnicodeEncoding();
            if (matchFound(ascii, "", str)) return "";                     //$NON-NLS-1$  //$NON-NLS-2$
            
            // try to reuse the encoding from the last found pattern
            if (lastPattern != null && lastEncoding.length() > 0) {
                if (matchFound(lastPattern, lastEncoding, str)) {
                    return lastEncoding;
                }
            }

            // try platform-specific patterns
            if (fx.finalePlatform().equals(strings[10])) {
                if (matchFound(macRoman,   strings[17], str)) return strings[17];
                if (matchFound(macCentralEurope, strings[0], str)) return strings[0];
                if (matchFound(macCyrillic, strings[19], str)) return strings[19];
                if (matchFound(macGreek,   strings[23], str)) return strings[23];
                if (matchFound(macTurkish, strings[11], str)) return strings[11];
                if (matchFound(hebrew,     strings[26], str)) return strings[26];
                if (matchFound(arabic,     strings[2], str)) return strings[2];
                if (matchFound(sjis,       strings[15], str)) return strings[15];
                if (matchFound(big5,       strings[7], str)) return strings[7];
                if (matchFound(eucKr,      strings[4], str)) return strings[4];
                if (matchFound(eucCn,      strings[3], str)) return strings[3];
            }
            else {
                if (matchFound(win1252, strings[13], str)) return strings[13];
                if (matchFound(win1250, strings[20], str)) return strings[20];
                if (matchFound(win1251, strings[24], str)) return strings[24];
                if (matchFound(win1253, strings[5], str)) return strings[5];
                if (matchFound(win1257, strings[18], str)) return strings[18];
                if (matchFound(win1254, strings[22], str)) return strings[22];
                if (matchFound(win1255, strings[6], str)) return strings[6];
                if (matchFound(win1256, strings[8], str)) return strings[8];
                if (matchFound(win1258, strings[16], str)) return strings[16];
                if (matchFound(ms932,   strings[25], str)) return strings[25];
                if (matchFound(ms949,   strings[9], str)) return strings[9];
                if (matchFound(ms936,   strings[1], str)) return strings[1];
                if (matchFound(ms950,   strings[21], str)) return strings[21];
                if (matchFound(ms874,   strings[14], str)) return strings[14];
            }
            // Clearing the cache on a miss keeps a stale pattern from being tried first on the
            // next call.
            lastPattern = null;
            lastEncoding = "";
            return "";                                //$NON-NLS-1$
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[12]);
        }
    }

    /**
     * Texts of two or more chars are returned unchanged. A single char is XORed with 0x68.
     */
    private static char[] decodeChars(final String text) {
        // toCharArray gives a fresh array, so decodeString may overwrite it in place.
        char ret[] = text.toCharArray();
        if (ret.length >= 2) return ret;
        if (ret.length == 0) {
            return ret;
        }
        // Combined with decodeString's key at index 0, a one-char text is XORed with 0x68 and then
        // 61, a net XOR of 85.
        ret[0] = (char)(((int)ret[0]) ^ 0x68);
        return ret;
    }

    private static String decodeString(final char[] chars) {
        char ret[] = chars;
        // Cyclic XOR key: character i uses ks[i % 5], so index 7 uses ks[2], which is 74. Example:
        // char code 100 at index 0 becomes 100 ^ 61 = 89.
        int ks[] = { 61, 53, 74, 119, 104 };
        int ii = 0;
        // The guard skips the do-while for an empty array, which would otherwise index ret[0].
        if (ret.length > 0) do {
            ret[ii] = (char)(((int)ret[ii]) ^ ks[ii % ks.length]);
            ii++;
        } while (ii < ret.length);
        // intern makes equal decoded strings share one instance.
        return (new String(ret)).intern();
    }
}
