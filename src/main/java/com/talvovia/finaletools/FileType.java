/*
 * Translates graphics MIME types to numeric file-type codes and back. Two lookup tables are filled
 * once at class load from texts built by toChars and fromChars. getGraphicsValue returns 0 for
 * METAFILE or PICT depending on the platform argument. Both lookups reject codes above MAX_2009
 * for versions before FIN_2010, and any failure is rethrown as DoletRuntimeException with a stored
 * message.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

final class FileType
{
    /**
     * The codes are not grouped in numeric order: the media formats 33–63 fall numerically among
     * the score formats, and EXE shares 63 with MAX_2009, so 63 still passes the pre-2010 check.
     */
    interface Value
    {
        // /////////////////////////////////////////////////////////////////////////////
        // GENERAL FINALE FILE TYPES
        short NONE = 0;
        short BINARY = 1;
        short PLAYBACK = 2;
        short CLIP = 3;
        short LIBRARY = 4;
        short ETF = 5;
        short MIDI_SETUP = 6;
        short TRANSCRIBE = 7;
        short TEMPLATE = 8;
        short UNKNOWN = 9;
        short MIDI_FILE = 10;

        // /////////////////////////////////////////////////////////////////////////////
        // SCORE FILE FORMATS
        short BINARY_OLD = 11;
        short ETF_OLD = 12;
        short TIFF = 13;
        short EPS = 14;
        short METAFILE = 15;
        short PICT = 17;
        short ENCORE = 19;
        short RHAPSODY = 20;
        short MUSICTIME = 21;
        short MIDISCAN = 22;
        short FONT_ANNOTATION = 23;
        short SMARTSCORE = 24;
        short SCORE = 25;
        short LSN = 26;
        short QUIZMAKER = 27;
        short FPA = 29;
        short SMP = 30;
        short SMP_WITH_PA = 31;
        short MUSICXML = 32;

        short MAX_2009 = 63; // max value available in all versions

        // /////////////////////////////////////////////////////////////////////////////
        // SCORE FILE FORMATS (2010 VERSION AND BEYOND)
        short BMP = 64;
        short GIF = 65;
        short JPEG = 66;
        short PNG = 67;

        // /////////////////////////////////////////////////////////////////////////////
        // MEDIA FILE FORMATS
        short WAV = 33;
        short MOV = 34;
        short WMV = 35;
        short WMA = 36;
        short AVI = 37;
        short MPG = 38;
        short M4V = 39;
        short QT = 40;
        short AIF = 41;
        short MPEG = 42;
        short MP3 = 43;
        short AIFC = 44;
        short AIFF = 45;
        short ASF = 46;
        short WAX = 47;
        short WM = 48;
        short WMD = 49;
        short WMP = 50;
        short WMX = 51;
        short WPL = 52;
        short WVX = 53;
        short M1V = 54;
        short MP2 = 55;
        short MPA = 56;
        short MPE = 57;
        short MPV2 = 58;
        short AU = 59;
        short SND = 60;
        short M3U = 61;
        short SWF = 62;
        short EXE = 63; // max return value under 2009
    }

    /**
     * Both tables hold the same eight pairs in opposite directions. Any format added to one must
     * also go into the other, or a reverse lookup will not match.
     */
    private static final StringIntHashMap graphicsMimeToValue = new StringIntHashMap(0);
    private static final IntStringHashMap graphicsValueToMime = new IntStringHashMap();

    /**
     * Indexes 0 and 2 are the exception messages for the two lookups. Index 1 is compared with the
     * platform argument.
     */
    private static final String[] texts = {
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
    };

    private FileType()
    {
    }

    static short getGraphicsValue(String mime, Version version, String platform)
    {
        try
        {
            short value = (short) graphicsMimeToValue.get(mime);

            // When platform equals texts[1], METAFILE is returned as 0. On any other platform PICT
            // is returned as 0, so each of the two codes comes back on only one side.
            if (platform.equals(texts[1]))
            {
                if (value == Value.METAFILE)
                {
                    return 0;
                }
            }
            else if (value == Value.PICT)
            {
                return 0;
            }
            // For example, PNG (67) with a version before FIN_2010 gives 67 > 63, so the result is
            // 0. TIFF (13) is returned unchanged.
            if (version.LT(Version.FIN_2010) && value > Value.MAX_2009) return 0; // unsupported graphic format
            return value;
        }
        catch (Exception e)
        {
            // Any exception is wrapped with texts[0] as its message, including a
            // NullPointerException from a null platform or version.
            throw new DoletRuntimeException(e, texts[0]);
        }
    }

    static String getGraphicsMimeType(short value, Version version)
    {
        try
        {
            // This is the same cutoff as in getGraphicsValue, but the miss is reported as an empty
            // string instead of 0.
            if (version.LT(Version.FIN_2010) && value > Value.MAX_2009) return "";
            return graphicsValueToMime.get(value);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, texts[2]);
        }
    }

    /**
     * Static initializers run in textual order. The two maps and texts are therefore already
     * assigned when this block fills the tables.
     */
    static
    {
        graphicsMimeToValue.put(fromChars(toChars("")), Value.TIFF);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.EPS);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.PICT);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.METAFILE);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.BMP);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.GIF);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.JPEG);
        graphicsMimeToValue.put(fromChars(toChars("")), Value.PNG);
        // lock() runs only after all eight puts, so a new format must be put above this line.
        graphicsMimeToValue.lock();

        graphicsValueToMime.put(Value.TIFF, fromChars(toChars("")));
        graphicsValueToMime.put(Value.EPS, fromChars(toChars("")));
        graphicsValueToMime.put(Value.PICT, fromChars(toChars("")));
        graphicsValueToMime.put(Value.METAFILE, fromChars(toChars("")));
        graphicsValueToMime.put(Value.BMP, fromChars(toChars("")));
        graphicsValueToMime.put(Value.GIF, fromChars(toChars("")));
        graphicsValueToMime.put(Value.JPEG, fromChars(toChars("")));
        graphicsValueToMime.put(Value.PNG, fromChars(toChars("")));
        graphicsValueToMime.lock();
    }

    // single-character texts get their first character masked before decoding
    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        int length;
        do
        {
            // The body returns for every length other than 1, including 0, so the loop never
            // repeats. Only a one-character array reaches the mask.
            length = chars.length;
            if (length != 1)
                return chars;
        }
        while (length == 0);
        // fromChars then XORs position 0 with 2, so a one-character text gets 0x3c ^ 2 = 0x3e
        // applied in total.
        chars[0] ^= 0x3c;
        return chars;
    }

    // decodes the text with a five-value repeating xor key
    private static String fromChars(char[] chars)
    {
        int i = 0;
        // The length guard keeps an empty array from being indexed. The key cycles on i % 5, so
        // positions 0 and 5 both use 2.
        if (chars.length > 0) do
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 2;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 95;
                break;
            case 3:
                key = 125;
                break;
            default:
                key = 60;
                break;
            }
            chars[i] ^= key;
            i++;
        }
        while (i < chars.length);
        // intern() returns the pooled instance, so equal decoded texts share one String.
        return new String(chars).intern();
    }
}
