package com.talvovia.finaletools;

import com.talvovia.fonttools.ChordFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringStringHashMap;

final class Harmony
{

    /**
     * Builds the chord suffix text from the kind and degree children. Returns "" when the list or
     * its kind child is null, and any failure is rethrown wrapped in DoletRuntimeException.
     */
    public static String computeSuffixString(org.w3c.dom.Element degreelist) {
        try {
            if (degreelist == null)
                return "";
            org.w3c.dom.Element kind = DomTools.getFirstChild(degreelist, strings[5]);
            if (kind == null)
                return "";

            String stext = "";

            // get kind symbol, if any
            if (kind.getAttribute(strings[7]).equals(strings[4]))
                stext = defaultKindSymbols.get(DomTools.getText(kind));

            // if symbol, add parentheses if needed
            if (kind.hasAttribute(strings[6])) {
                String paren = kind.getAttribute(strings[6]);
                if (paren.length() > 0) {
                    if (stext.length() > 1) {
                        // A symbol longer than one character keeps only its first character,
                        // followed by the parenthesis value.
                        stext = stext.substring(0, 1)+paren;
                    } else {
                        stext += paren;
                    }
                }
            }

            // get kind text instead of symbol, if needed
            boolean used_kind_text = false;
            // If no symbol was chosen, the kind text is used instead. It is flagged so a trailing
            // parenthesis can be chopped below.
            if (stext.length() == 0) {
                stext = defaultKindText.get(DomTools.getText(kind));
                used_kind_text = true;
            }

            StringBuffer degreeStrings = new StringBuffer("");
            org.w3c.dom.NodeList degrees = degreelist.getElementsByTagName(strings[3]);
            int ndegrees = degrees.getLength();
            if (ndegrees > 0) {
                Degree[] degree = new Degree[ndegrees];
                for (int i=0; i<ndegrees; ++i) {
                    degree[i] = new Degree((org.w3c.dom.Element)degrees.item(i));
                    if (degree[i].isPrintObject())
                        degreeStrings.append(degree[i].toSuffixString());
                }
            }
            // With no printed degrees the kind part is returned as it is, so no brackets are ever
            // wrapped around an empty degree string.
            if (degreeStrings.length() == 0)
                return stext;

            if (used_kind_text == true) {
                // chop any trailing parentheses
                int i = stext.indexOf('(');
                // The chop requires i > 0, so a text that starts with '(' is kept whole.
                if (i > 0)
                    stext = stext.substring(0, i);
            }

            // Parentheses win over square brackets when both attributes match.
            if (kind.getAttribute(strings[2]).equals(strings[4]))
                return stext+'('+degreeStrings.toString()+')';
            if (kind.getAttribute(strings[1]).equals(strings[4]))
                return stext+'['+degreeStrings.toString()+']';
            return stext+degreeStrings.toString();

        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[0]);
        }
    }

    /**
     * Writes one suffix entry per character of the computed string, chained under the first
     * entry's cmper. Returns that cmper, or -1 if no entry was created.
     */
    public static short createSuffix(Pdk d, org.w3c.dom.Element degreelist,
        Version fin_version)
    {
        try {
            String stext = computeSuffixString(degreelist);
            // Files before FIN_2012 take the native short value (nmper), and newer ones take the
            // full code point.
            boolean old_style = fin_version.LT(Version.FIN_2012);
            int n = stext.length();
            ChordSuffix suffix = new ChordSuffix(d, fin_version);
            MusicFont mfont = MusicFont.getFont(d, chordFont.getFontName());
            ChordFont cfont = ChordFont.getFont(d, chordFont.getFontName());
            boolean try_music_font_second_time =
                (mfont != null && !MusicFont.hasFont(chordFont.getFontName()));
            boolean try_chord_font_named_symbols =
                (cfont != null);
            short other_font_id = chordFont.getFont();
            boolean has_jazz_symbols = false;
            // A string that changes when jazz text is stripped holds jazz symbols, so those
            // characters are looked up in the fallback chord font below.
            if (chordFont.getFontName().equals(strings[13]))
                has_jazz_symbols =
                    (!MusicText.stripJazzText(stext).equals(stext));
            else if (chordFont.getFontName().equals(strings[16]))
                has_jazz_symbols =
                    (!MusicText.stripJazzTextExtended(stext).equals(stext));
            if (has_jazz_symbols) {
                // fall back to another chord font and its font number
                cfont = ChordFont.getFont(d, strings[15]);
                try_chord_font_named_symbols = (cfont != null);
                if (try_chord_font_named_symbols)
                    other_font_id = FontInfo.fontNameToNum(d, fin_version,
                        strings[15]);
            }
            short xdisp = 0;
            short cmper = -1;
            boolean next_is_b = false;
            boolean next_is_s = false;
            boolean whole_string = false;
            // The loop steps by code point, so a surrogate pair advances i by two.
            for (int i = 0; i < n;
                i += Character.charCount(stext.codePointAt(i))) {
                int code_point = stext.codePointAt(i);
                int first_char = code_point;
                short nmper = (short)first_char;
                boolean special = false;
                // Music font lookups take precedence over chord-font named symbols, and either
                // replaces the '^' and '-' handling below.
                if (try_music_font_second_time) {
                    String next_sym = stext.substring(i, i+1);
                    if (mfont.hasChordSymbol(next_sym)) {
                        first_char = mfont.getChordSymbol(next_sym);
                        if (old_style)
                            nmper = (short)first_char;
                    }
                } else if (try_chord_font_named_symbols) {
                    // A name matching the whole string yields a single entry, and the loop stops
                    // after it.
                    if (i == 0 && cfont.hasChordSymbol(stext)) {
                        // entire string is defined in this font by name
                        first_char = cfont.getChordSymbol(stext);
                        if (old_style)
                            nmper = (short)first_char;
                        whole_string = true;
                    } else {
                        String next_sym = stext.substring(i, i+1);
                        if (cfont.hasChordSymbol(next_sym)) {
                            first_char = cfont.getChordSymbol(next_sym);
                            if (old_style)
                                nmper = (short)first_char;
                        }
                    }
                } else if (code_point == '^') {
                    special = true;
                    first_char = 177;
                    if (old_style)
                        nmper = (short)first_char;
                } else if (code_point == '-') {
                    special = true;
                    first_char = '-';
                    if (old_style)
                        nmper = (short)first_char;
                }
                if (old_style) {
                    suffix.setSymbolNative(nmper);
                } else {
                    suffix.setSymbol(first_char);
                }
                suffix.setXdisp(xdisp);
                if (special) {
                    // '^' and '-' are drawn at double size in font 0 and raised by their own size.
                    suffix.setSize((short)(chordFont.getSize()*2));
                    suffix.setFont((short)0);
                    suffix.setYdisp(suffix.getSize());
                } else {
                    suffix.setSize(chordFont.getSize());
                    suffix.setFont(other_font_id);
                    suffix.setYdisp((short)0);
                }
                suffix.setEfx(chordFont.getEfx());
                short flag = 0;
                if (next_is_b)
                    flag = 128;    // flat
                else if (next_is_s)
                    flag = 64; // sharp
                suffix.setFlag(flag);
                // A 'b' or '#' that is not the last character creates no entry of its own. It
                // marks the next character with flag 128 (flat) or 64 (sharp). For "b9", i=0 only
                // sets the flag, and i=1 creates '9' with flag 128.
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
                    // The first created entry starts a new suffix. That is index 0, or index 1
                    // after a leading accidental. Later entries attach to its cmper.
                    if (i == 0 || (flag != 0 && i == 1)) {
                        ok = suffix.create((short)-1, (short)-1);
                        if (ok)
                            cmper = suffix.getCmper();
                    } else {
                        ok = suffix.create(cmper, (short)-1);
                    }
                    // A failed create stops the loop, and the cmper already found is returned.
                    if (!ok)
                        break;
                    // Advances x by a multiple of the size. With size 12, 'm' moves 36, 'i' moves
                    // 12, a flagged character moves 48, and others move 24.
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
            throw new DoletRuntimeException(ex, strings[14]);
        }
    }

    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        // a single character is masked on its own
        if (c.length == 1)
            c[0] ^= 69;
        return c;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5. The interned result lets
     * equal strings share one instance.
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
        return new String(c).intern();
    }


    private static final StringStringHashMap defaultKindText;
    private static final StringStringHashMap defaultKindSymbols;

    private static DefaultFontPrefs chordFont;

    /**
     * Immutable list of ints with value-based equality, usable as a hash key.
     */
    private final static class HarmArray {
        HarmArray(int value) {
            values = new int[1];
            values[0] = value;
        }

        /**
         * Shorts are widened to int, so equality compares them the same as int-built arrays.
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
         * Returns a copy so callers cannot alter the stored values.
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

        @Override
        public int hashCode() {
            // Seeded with the length and folded with 29. For {1, 2} the steps are 2, then 59, then
            // 1713.
            int result = values.length;
            for (int value: values)
                result = 29 * result + value;
            return result;
        }

        private final int[] values;
    }

    private HarmArray values = null;
    private static final String[] strings;
}
