package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

/** Count the number of duration elements.
 *
 */
final class DurationFilter implements org.w3c.dom.traversal.NodeFilter
{
    private static final StringHashSet elementNames = new StringHashSet(); // element names
    private int count = 0; // number of duration elements we have seen.
    static {
        elementNames.add(decode(""));
        elementNames.add(decode(""));
        elementNames.add(decode(""));
        elementNames.add(decode(""));
        elementNames.lock();
    }

    public int getCount() 
    {
        return count;
    }

    /** Count duration elements
    *
    * @param n
    * @return True (1) if we counted this node.
    */
    public short acceptNode(org.w3c.dom.Node n) 
    {
        String name = ((org.w3c.dom.Element)n).getTagName();
        if (elementNames.contains(name)) 
        {
            count++;
            return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
        } 
        else 
            return org.w3c.dom.traversal.NodeFilter.FILTER_REJECT;
    }

    /** Reset counter to 0.
    *
    */
    public void reset() 
    {
        count = 0;
    }

    /** Resolve an encoded string.
    *
    */
    private static String decode(String s)
    {
      char[] c = s.toCharArray();
      for (int i = 0; i < c.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 97;
               break;
            case 1:
               key = 22;
               break;
            case 2:
               key = 51;
               break;
            case 3:
               key = 120;
               break;
            default:
               key = 7;
               break;
         }
         c[i] ^= key;
      }
      return new String(c).intern();
    }
}
