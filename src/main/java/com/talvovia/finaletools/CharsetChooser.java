package com.talvovia.finaletools;

import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
final class CharsetChooser {

    private final Pdk fx;
    private final Version version;

    CharsetChooser(final Pdk fx, final Version version) { 
        this.fx = fx;
        this.version = version;
    }

    /**
     * These fields hold the last successful pattern for this instance. An empty encoding means
     * there is nothing to reuse.
     */
    private Pattern lastPattern = null;
    private String lastEncoding = "";

    /**
     * Only a successful match updates the stored pattern and encoding. Any failure is rethrown
     * wrapped.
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
            throw new DoletRuntimeException(e, z[27]);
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

    private static final String[] z = {
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z("")), z(z("")), z(z("")), z(z("")),
        z(z(""))
    };

    static {
        ascii = Pattern.compile(z(z("")));
        hebrew = Pattern.compile(z(z("")));
        arabic = Pattern.compile(z(z("")));
        win1250 = Pattern.compile(z(z("")));
        win1251 = Pattern.compile(z(z("")));
        win1252 = Pattern.compile(z(z("")));
        win1253 = Pattern.compile(z(z("")));
        win1254 = Pattern.compile(z(z("")));
        win1255 = Pattern.compile(z(z("")));
        win1256 = Pattern.compile(z(z("")));
        win1257 = Pattern.compile(z(z("")));
        win1258 = Pattern.compile(z(z("")));
        macRoman = Pattern.compile(z(z("")));
        macCentralEurope = Pattern.compile(z(z("")));
        macGreek = Pattern.compile(z(z("")));
        macCyrillic = Pattern.compile(z(z("")));
        macTurkish = Pattern.compile(z(z("")));
        sjis = Pattern.compile(z(z("")));
        big5 = Pattern.compile(z(z("")));
        eucKr = Pattern.compile(z(z("")));
        eucCn = Pattern.compile(z(z("")));
        ms874 = Pattern.compile(z(z("")));
        ms932 = Pattern.compile(z(z("")));
        ms936 = Pattern.compile(z(z("")));
        ms949 = Pattern.compile(z(z("")));
        ms950 = Pattern.compile(z(z("")));
        whitespace = Pattern.compile(z(z("")));
    }

    public static boolean hasWhitespace(final String str) {
        try {
            return whitespace.matcher(str).find();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, z[28]);
        }
    }

    public String getEncoding(final String str) {
        try {
            // From FIN_2012 on, the pattern lists and the stored last match are bypassed and left
            // untouched.
            if (version.GE(Version.FIN_2012))
                return fx.getUnicodeEncoding();
            // An ASCII match stores an empty encoding, so the reuse step below is skipped on the
            // next call. An empty result means no specific encoding is needed.
            if (matchFound(ascii, "", str)) return "";                     //$NON-NLS-1$  //$NON-NLS-2$
            
            // try to reuse the encoding from the last found pattern
            if (lastPattern != null && lastEncoding.length() > 0) {
                // This check runs before the platform lists. A string accepted by several patterns
                // therefore keeps the previously chosen encoding rather than the list's first
                // match.
                if (matchFound(lastPattern, lastEncoding, str)) {
                    return lastEncoding;
                }
            }

            // try platform-specific patterns
            if (fx.finalePlatform().equals(z[10])) {
                if (matchFound(macRoman,   z[17], str)) return z[17];
                if (matchFound(macCentralEurope, z[0], str)) return z[0];
                if (matchFound(macCyrillic, z[19], str)) return z[19];
                if (matchFound(macGreek,   z[23], str)) return z[23];
                if (matchFound(macTurkish, z[11], str)) return z[11];
                if (matchFound(hebrew,     z[26], str)) return z[26];
                if (matchFound(arabic,     z[2], str)) return z[2];
                if (matchFound(sjis,       z[15], str)) return z[15];
                if (matchFound(big5,       z[7], str)) return z[7];
                if (matchFound(eucKr,      z[4], str)) return z[4];
                if (matchFound(eucCn,      z[3], str)) return z[3];
            }
            else {
                // The first matching pattern wins, so reordering these lines changes the result
                // for strings that several code pages accept.
                if (matchFound(win1252, z[13], str)) return z[13];
                if (matchFound(win1250, z[20], str)) return z[20];
                if (matchFound(win1251, z[24], str)) return z[24];
                if (matchFound(win1253, z[5], str)) return z[5];
                if (matchFound(win1257, z[18], str)) return z[18];
                if (matchFound(win1254, z[22], str)) return z[22];
                if (matchFound(win1255, z[6], str)) return z[6];
                if (matchFound(win1256, z[8], str)) return z[8];
                if (matchFound(win1258, z[16], str)) return z[16];
                if (matchFound(ms932,   z[25], str)) return z[25];
                if (matchFound(ms949,   z[9], str)) return z[9];
                if (matchFound(ms936,   z[1], str)) return z[1];
                if (matchFound(ms950,   z[21], str)) return z[21];
                if (matchFound(ms874,   z[14], str)) return z[14];
            }
            // When nothing matches, the stored match is cleared so the next call starts from the
            // full list.
            lastPattern = null;
            lastEncoding = "";
            return "";                                //$NON-NLS-1$
        } catch (Exception e) {
            throw new DoletRuntimeException(e, z[12]);
        }
    }

    /**
     * Keys of two or more chars are returned unchanged. A single char is XORed with 0x68.
     */
    private static char[] z(final String key) {
        char ret[] = key.toCharArray();
        if (ret.length >= 2) return ret;
        if (ret.length == 0) {
            return ret;
        }
        ret[0] = (char)(((int)ret[0]) ^ 0x68);
        return ret;
    }

    /**
     * Each char is XORed in place with the five values in turn, by index mod 5; index 6 uses 53.
     * The result is interned.
     */
    private static String z(final char[] chars) {
        char ret[] = chars;
        int ks[] = { 61, 53, 74, 119, 104 };
        int ii = 0;
        if (ret.length > 0) do {
            ret[ii] = (char)(((int)ret[ii]) ^ ks[ii % ks.length]);
            ii++;
        } while (ii < ret.length);
        return (new String(ret)).intern();
    }
}
