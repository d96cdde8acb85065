/*
 * Converts between a note's logical duration in EDUs and its symbolic form, a type name plus a dot
 * count, and derives beam counts from type names. A static initializer fills five lookup maps and
 * locks them. Instances hold edus, type, dots and a valid flag, which either parse overload sets
 * and the getters then read. The static getEdus overloads scale a length against a unit count,
 * optionally using two numbers read from a time element. symbolicEdus adds half of the previous
 * addition once per dot, producing the same keys that toTypeMap is filled with.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Element;

/** Track type (duration), dots, and edus (logical duration) and map values appropriately.
 *
 */
final class Duration
{
    private int edus = 0;
    private String type = "";
    private int dots = 0;
    /**
     * Starts false and is set only by the two parse overloads, so isValid reports the result of
     * the most recent parse.
     */
    private boolean valid = false;
    private final Pdk fx;
    /**
     * Maps an exact EDU count to a type name; only the counts put in the static block are keys, so
     * nearby values such as 10 have no entry.
     */
    private static final IntStringHashMap toTypeMap = new IntStringHashMap();
    /**
     * Built with -1 as its constructor argument; parse(int) treats any negative dots value as
     * invalid.
     */
    private static final IntIntHashMap dotsMap = new IntIntHashMap(-1);
    private static final StringIntHashMap fromTypeMap = new StringIntHashMap();
    private static final StringIntHashMap beamsTypeMap = new StringIntHashMap();
    private static final IntStringHashMap typeBeamsMap = new IntStringHashMap();
    public final static short SLACK = 48;

    static
    {
        // edus type points
        toTypeMap.put(4, decode(unmask("")));
        // Every key here is either a power of two with 0 dots or that base plus successive halves,
        // e.g. 8 + 4 = 12 for one dot, 8 + 4 + 2 = 14 for two, 8 + 4 + 2 + 1 = 15 for three. A
        // base of 4 therefore stops at two dots (7), and no entry goes beyond four dots.
        dotsMap.put(4, 0);
        toTypeMap.put(6, decode(unmask("")));
        dotsMap.put(6, 1);
        toTypeMap.put(7, decode(unmask("")));
        dotsMap.put(7, 2);
        toTypeMap.put(8, decode(unmask("")));
        dotsMap.put(8, 0);
        toTypeMap.put(12, decode(unmask("")));
        dotsMap.put(12, 1);
        toTypeMap.put(14, decode(unmask("")));
        dotsMap.put(14, 2);
        toTypeMap.put(15, decode(unmask("")));
        dotsMap.put(15, 3);
        toTypeMap.put(16, decode(unmask("")));
        dotsMap.put(16, 0);
        toTypeMap.put(24, decode(unmask("")));
        dotsMap.put(24, 1);
        toTypeMap.put(28, decode(unmask("")));
        dotsMap.put(28, 2);
        toTypeMap.put(30, decode(unmask("")));
        dotsMap.put(30, 3);
        toTypeMap.put(31, decode(unmask("")));
        dotsMap.put(31, 4);
        toTypeMap.put(32, decode(unmask("")));
        dotsMap.put(32, 0);
        toTypeMap.put(48, decode(unmask("")));
        dotsMap.put(48, 1);
        toTypeMap.put(56, decode(unmask("")));
        dotsMap.put(56, 2);
        toTypeMap.put(60, decode(unmask("")));
        dotsMap.put(60, 3);
        toTypeMap.put(62, decode(unmask("")));
        dotsMap.put(62, 4);
        toTypeMap.put(64, decode(unmask("")));
        dotsMap.put(64, 0);
        toTypeMap.put(96, decode(unmask("")));
        dotsMap.put(96, 1);
        toTypeMap.put(112, decode(unmask("")));
        dotsMap.put(112, 2);
        toTypeMap.put(120, decode(unmask("")));
        dotsMap.put(120, 3);
        toTypeMap.put(124, decode(unmask("")));
        dotsMap.put(124, 4);
        toTypeMap.put(128, decode(unmask("")));
        dotsMap.put(128, 0);
        toTypeMap.put(192, decode(unmask("")));
        dotsMap.put(192, 1);
        toTypeMap.put(224, decode(unmask("")));
        dotsMap.put(224, 2);
        toTypeMap.put(240, decode(unmask("")));
        dotsMap.put(240, 3);
        toTypeMap.put(248, decode(unmask("")));
        dotsMap.put(248, 4);
        toTypeMap.put(256, decode(unmask("")));
        dotsMap.put(256, 0);
        toTypeMap.put(384, decode(unmask("")));
        dotsMap.put(384, 1);
        toTypeMap.put(448, decode(unmask("")));
        dotsMap.put(448, 2);
        toTypeMap.put(480, decode(unmask("")));
        dotsMap.put(480, 3);
        toTypeMap.put(496, decode(unmask("")));
        dotsMap.put(496, 4);
        toTypeMap.put(512, decode(unmask("")));
        dotsMap.put(512, 0);
        toTypeMap.put(768, decode(unmask("")));
        dotsMap.put(768, 1);
        toTypeMap.put(896, decode(unmask("")));
        dotsMap.put(896, 2);
        toTypeMap.put(960, decode(unmask("")));
        dotsMap.put(960, 3);
        toTypeMap.put(992, decode(unmask("")));
        dotsMap.put(992, 4);
        toTypeMap.put(1024, decode(unmask("")));
        dotsMap.put(1024, 0);
        toTypeMap.put(1536, decode(unmask("")));
        dotsMap.put(1536, 1);
        toTypeMap.put(1792, decode(unmask("")));
        dotsMap.put(1792, 2);
        toTypeMap.put(1920, decode(unmask("")));
        dotsMap.put(1920, 3);
        toTypeMap.put(1984, decode(unmask("")));
        dotsMap.put(1984, 4);
        toTypeMap.put(2048, decode(unmask("")));
        dotsMap.put(2048, 0);
        toTypeMap.put(3072, decode(unmask("")));
        dotsMap.put(3072, 1);
        toTypeMap.put(3584, decode(unmask("")));
        dotsMap.put(3584, 2);
        toTypeMap.put(3840, decode(unmask("")));
        dotsMap.put(3840, 3);
        toTypeMap.put(3968, decode(unmask("")));
        dotsMap.put(3968, 4);
        toTypeMap.put(4096, decode(unmask("")));
        dotsMap.put(4096, 0);
        toTypeMap.put(6144, decode(unmask("")));
        dotsMap.put(6144, 1);
        toTypeMap.put(7168, decode(unmask("")));
        dotsMap.put(7168, 2);
        toTypeMap.put(7680, decode(unmask("")));
        dotsMap.put(7680, 3);
        toTypeMap.put(7936, decode(unmask("")));
        dotsMap.put(7936, 4);
        toTypeMap.put(8192, decode(unmask("")));
        dotsMap.put(8192, 0);
        toTypeMap.put(12288, decode(unmask("")));
        dotsMap.put(12288, 1);
        toTypeMap.put(14336, decode(unmask("")));
        dotsMap.put(14336, 2);
        toTypeMap.put(15360, decode(unmask("")));
        dotsMap.put(15360, 3);
        toTypeMap.put(15872, decode(unmask("")));
        dotsMap.put(15872, 4);
        toTypeMap.put(16384, decode(unmask("")));
        dotsMap.put(16384, 0);
        toTypeMap.put(24576, decode(unmask("")));
        dotsMap.put(24576, 1);
        toTypeMap.put(28672, decode(unmask("")));
        dotsMap.put(28672, 2);
        toTypeMap.put(30720, decode(unmask("")));
        dotsMap.put(30720, 3);
        toTypeMap.put(31744, decode(unmask("")));
        dotsMap.put(31744, 4);
        // Both maps are locked together once filled; parse(int) looks up the same key in each, so
        // an entry added to one needs a matching entry in the other.
        toTypeMap.lock();
        dotsMap.lock();
        // type points
        fromTypeMap.put(decode(unmask("")), Type.ONE_THOUSAND_TWENTY_FOURTH);
        // Each value is the undotted EDU count from Type, which is also a zero-dot key in
        // toTypeMap, so symbolicEdus results line up with parse(int).
        fromTypeMap.put(decode(unmask("")), Type.FIVE_HUNDRED_TWELFTH);
        fromTypeMap.put(decode(unmask("")), Type.TWO_HUNDRED_FIFTY_SIXTH);
        fromTypeMap.put(decode(unmask("")), Type.ONE_HUNDRED_TWENTY_EIGHTH);
        fromTypeMap.put(decode(unmask("")), Type.SIXTY_FOURTH);
        fromTypeMap.put(decode(unmask("")), Type.THIRTY_SECOND);
        fromTypeMap.put(decode(unmask("")), Type.SIXTEENTH);
        fromTypeMap.put(decode(unmask("")), Type.EIGHTH);
        fromTypeMap.put(decode(unmask("")), Type.QUARTER);
        fromTypeMap.put(decode(unmask("")), Type.HALF);
        fromTypeMap.put(decode(unmask("")), Type.WHOLE);
        fromTypeMap.put(decode(unmask("")), Type.BREVE);
        fromTypeMap.put(decode(unmask("")), Type.LONG);
        fromTypeMap.lock();
        // beam map for type
        beamsTypeMap.put(decode(unmask("")), 1);
        beamsTypeMap.put(decode(unmask("")), 2);
        beamsTypeMap.put(decode(unmask("")), 3);
        beamsTypeMap.put(decode(unmask("")), 4);
        beamsTypeMap.put(decode(unmask("")), 5);
        beamsTypeMap.put(decode(unmask("")), 6);
        beamsTypeMap.put(decode(unmask("")), 7);
        beamsTypeMap.put(decode(unmask("")), 8);
        beamsTypeMap.lock();
        typeBeamsMap.put(1, decode(unmask("")));
        typeBeamsMap.put(2, decode(unmask("")));
        typeBeamsMap.put(3, decode(unmask("")));
        typeBeamsMap.put(4, decode(unmask("")));
        typeBeamsMap.put(5, decode(unmask("")));
        typeBeamsMap.put(6, decode(unmask("")));
        typeBeamsMap.put(7, decode(unmask("")));
        typeBeamsMap.put(8, decode(unmask("")));
        typeBeamsMap.lock();
    }

    /**
     * EDU counts of the undotted note types, each double the one before, with QUARTER at 1024;
     * getEdus scales lengths against QUARTER.
     */
    interface Type
    {
        short ONE_THOUSAND_TWENTY_FOURTH = 4;
        short FIVE_HUNDRED_TWELFTH = 8;
        short TWO_HUNDRED_FIFTY_SIXTH = 16;
        short ONE_HUNDRED_TWENTY_EIGHTH = 32;
        short SIXTY_FOURTH = 64;
        short THIRTY_SECOND = 128;
        short SIXTEENTH = 256;
        short EIGHTH = 512;
        short QUARTER = 1024;
        short HALF = 2048;
        short WHOLE = 4096;
        short BREVE = 8192;
        short LONG = 16384;
    }

    Duration(Pdk fx)
    {
        this.fx = fx;
    }

    public int getBeams() 
    {
        // Reads the type left by the last parse, so it is only meaningful after a parse has set
        // type.
        return beamsTypeMap.get(type);
    }

    public int getDots() 
    {
        return dots;
    }
    
    public String getType() 
    {
        return type;
    }
    
    public int getEdus() 
    {
        return edus;
    }

    /** Indicate validation status.
     *
     * @return True if parse completed successfully, otherwise false.
     */
    public boolean isValid() 
    {
        return valid;
    }

    public boolean parse(int pnEdus) 
    {
        try
        {
            // edus is stored before the lookups, so it keeps pnEdus even when the count has no
            // table entry and valid ends up false.
            edus = pnEdus;
            type = toTypeMap.get(pnEdus);
            dots = dotsMap.get(pnEdus);
            // Valid needs both a non-negative dots value and a non-empty type; for example, 12
            // yields one dot and a type from the 12 entry. If a lookup gave a null type, length()
            // would throw and the catch below would wrap it.
            valid = dots >= 0 && type.length() > 0;
        }
        catch (Exception e)
        {
            // Any exception from the lookups is rethrown as DoletRuntimeException with the cause
            // and decoded[0].
            throw new DoletRuntimeException(e, decoded[0]);
        }
        return valid;
    }

    public boolean parse(String pType, int pDots) 
    {
        type = pType;
        dots = pDots;
        // Validity here rests only on symbolicEdus being non-zero; dots is not checked against
        // dotsMap. A type whose entry is QUARTER with five dots gives 1024+512+256+128+64+32 =
        // 2016, which has no toTypeMap key, yet valid is true.
        edus = symbolicEdus(pType, pDots);
        valid = edus != 0;
        return valid;
    }

    // Calculate EDUs as measure length fraction / unit of EDUs.
    public static int getEdus(int length, int units, Element time)
    {
        // A zero unit count returns 0 instead of dividing by zero.
        if (units == 0)
            return 0;
        // Without a time element, length/units counts quarters: length 3 and units 2 give
        // round(3*1024/2.0) = 1536. The product length * 1024 is an int, so lengths above
        // 2,097,151 overflow before the division.
        int edus = (int)Math.round((length * Type.QUARTER) / (double)units);
        if (time == null)
            return edus;
        else
        {
            // determine measure length fraction based on actual denominator.
            int numbeats = DomTools.getIntText(DomTools.getFirstChild(time, decoded[1]));
            int beattype = DomTools.getIntText(DomTools.getFirstChild(time, decoded[2]));
            // The value is recomputed only when both numbers are positive; otherwise the
            // quarter-based value above is returned unchanged.
            if (numbeats > 0 && beattype > 0) 
            {
                // Example: length 1, numbeats 3, beattype 4 and units 1 give a fraction of 0.75
                // and edus round(0.75*1024) = 768.
                double fraction = (length * numbeats) / (double)beattype;
                edus = (int)Math.round((fraction * Type.QUARTER) / (double)units);
            }
            return edus;
        }
    }
    
    public static int getEdus(int length, int denom)
    {
        // Passing null for time selects the plain quarter-based formula, with denom used as the
        // unit count.
        return getEdus(length, denom, null);
    }
    
    public static int symbolicEdus(String type, int dots)
    {
        int typeEdus = fromTypeMap.get(type);
        int result = typeEdus;
        // Only a positive base value enters the loop; otherwise the lookup result is returned as
        // is.
        if (typeEdus > 0)
        {
            int base = typeEdus;
            for(int i=0; i<dots; i++)
            {
                // Integer halving: HALF (2048) with two dots gives 2048+1024+512 = 3584, matching
                // toTypeMap's two-dot entry. The smallest type, 4, with three dots gives 4+2+1+0 =
                // 7, because the last half rounds down to 0.
                base/=2;
                result+=base;
            }
        }
        return result;
    }
     
    public static String getTypeFromBeams(int num) 
    {
       // Reverse lookup of beamsTypeMap: it turns a beam count from 1 to 8 into a type name.
       return typeBeamsMap.get(num);
    }

    /**
     * Static fields are set up in textual order, so this array is initialized after the static
     * block above, and that block must not read it. parse and getEdus use it only after class
     * initialization.
     */
    private static final String[] decoded = {decode(unmask("")),
            decode(unmask("")), decode(unmask(""))};

    /** Mask a single-character encoded string.
    *
    */
    private static char[] unmask(String s)
    {
      // Only a one-character input is changed, by XOR with 0x72; any other length passes through.
      // The array returned is the one decode then changes in place.
      char[] c = s.toCharArray();
      if (c.length == 1)
         c[0] ^= 0x72;
      return c;
    }

    /** Resolve an encoded string.
    *
    */
    private static String decode(final char[] c)
    {
      // Each character is XORed in place with a key chosen by its index modulo 5, cycling through
      // five fixed values. The result is interned, so equal strings share one instance.
      for (int i = 0; i < c.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 96;
               break;
            case 1:
               key = 116;
               break;
            case 2:
               key = 36;
               break;
            case 3:
               key = 79;
               break;
            default:
               key = 114;
               break;
         }
         c[i] ^= key;
      }
      return new String(c).intern();
    }

}
