/*
 * Converts the children of a name element into text and maps a name element between two pairs of
 * tags, using only static methods. toFinaleString and toXmlString walk the same child elements and
 * differ only in which lookup map turns strings[5] children into text; hasFormatting reports
 * whether an attributed strings[6] child or any strings[5] child is present. convertPartToGroup
 * and convertGroupToPart are inverse tag mappings that deep-copy the children into a new element.
 * A null element gives an empty string, false or null, and failures are rewrapped as
 * DoletRuntimeException.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// General name string formatting and conversion
//
final class NameDisplay {

  //
  // private constructor
  //
  private NameDisplay() {
    // eliminate default constructor
  }

  //
  // public helpers
  //
  public static String toFinaleString(final Element elem) {

    try {

      // check for no element
      if (elem == null) {
        return "";
      }

      // run through nodes
      final StringBuffer result = new StringBuffer();
      // Only direct child elements count: text placed straight under elem and deeper descendants
      // are skipped, so content must be split into strings[6] and strings[5] children.
      final NodeList nodes = elem.getChildNodes();
      for (int ii = 0, limit = nodes.getLength(); ii < limit; ++ii) {
        final Node node = nodes.item(ii);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Element txt = (Element) node;
          if (txt.getTagName().equals(strings[6])) {
            result.append(DomTools.getText(txt));
          } else if (txt.getTagName().equals(strings[5])) {
            // The text of each strings[5] child is a key into accidentalInsert, and the mapped
            // value is appended in place, keeping the order of the children.
            final String accid = DomTools.getText(txt);
            result.append(accidentalInsert.get(accid));
          }
        }
      }
      // Trimming removes whitespace only at the two ends of the joined text, for example leading
      // spaces in the first text child; inner spaces stay.
      return result.toString().trim();
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[8]);
    }
  }

  public static boolean hasFormatting(final Element elem) {

    try {

      // check for no element
      if (elem == null) {
        return false;
      }

      // run through nodes
      final NodeList nodes = elem.getChildNodes();
      for (int ii = 0, limit = nodes.getLength(); ii < limit; ++ii) {
        final Node node = nodes.item(ii);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Element fmt = (Element) node;

          // look for formatting
          if (fmt.getTagName().equals(strings[6])) {
            // A strings[6] child counts as formatting only when it carries the strings[11]
            // attribute; otherwise the scan goes on.
            if (fmt.hasAttribute(strings[11])) {
              return true;
            }
          } else if (fmt.getTagName().equals(strings[5])) {
            // Any strings[5] child counts as formatting, so the first one ends the scan.
            return true;
          }
        }
      }
      // Reached when no child matched, including for an element with no child elements.
      return false;
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[10]);
    }
  }

  public static String toXmlString(final Element elem) {

    try {

      // check for no element
      if (elem == null) {
        return "";
      }

      // run through nodes
      final StringBuffer result = new StringBuffer();
      final NodeList nodes = elem.getChildNodes();
      for (int ii = 0, limit = nodes.getLength(); ii < limit; ++ii) {
        final Node node = nodes.item(ii);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Element txt = (Element) node;
          if (txt.getTagName().equals(strings[6])) {
            result.append(DomTools.getText(txt));
          } else if (txt.getTagName().equals(strings[5])) {
            final String accid = DomTools.getText(txt);
            // Same walk as toFinaleString, but keys are looked up in accidentalDisplay, so the two
            // methods can differ for the same element only where strings[5] children appear.
            result.append(accidentalDisplay.get(accid));
          }
        }
      }
      return result.toString().trim();
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[7]);
    }
  }

  public static Element convertPartToGroup(final Element src) {

    try {

      // check for no element
      if (src == null) {
        return null;
      }

      // create corresponding tag
      String tag = "";
      // strings[0] maps to strings[4] and strings[3] to strings[2]; convertGroupToPart uses the
      // reverse pairs, so a round trip gives back the starting tag.
      if (src.getTagName().equals(strings[0])) {
        tag = strings[4];
      } else if (src.getTagName().equals(strings[3])) {
        tag = strings[2];
      }
      // An element whose tag matches neither source tag leaves tag unset and yields null rather
      // than a copy.
      if (tag.length() == 0) {
        return null;
      }

      // create new name string
      final Document doc = src.getOwnerDocument();
      // The new element belongs to the same owner document but is not attached anywhere, so the
      // caller must insert it.
      final Element dst = doc.createElement(tag);

      // copy elements
      final NodeList list = src.getChildNodes();
      for (int ii = 0, limit = list.getLength(); ii < limit; ++ii) {
        // Deep clones are appended because appending the original nodes would move them out of src
        // and shift the live list being walked; src stays unchanged. Only child nodes are copied,
        // not the attributes of src.
        dst.appendChild(list.item(ii).cloneNode(true));
      }
      return dst;
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }

  public static Element convertGroupToPart(final Element src) {

    try {

      // check for no element
      if (src == null) {
        return null;
      }

      // create corresponding tag
      String tag = "";
      // Inverse of the mapping in convertPartToGroup: strings[4] becomes strings[0] and strings[2]
      // becomes strings[3]; other tags give null.
      if (src.getTagName().equals(strings[4])) {
        tag = strings[0];
      } else if (src.getTagName().equals(strings[2])) {
        tag = strings[3];
      }
      if (tag.length() == 0) {
        return null;
      }

      // create new name string
      final Document doc = src.getOwnerDocument();
      final Element dst = doc.createElement(tag);

      // copy elements
      final NodeList list = src.getChildNodes();
      for (int ii = 0, limit = list.getLength(); ii < limit; ++ii) {
        dst.appendChild(list.item(ii).cloneNode(true));
      }
      return dst;
    } catch (final Exception e) {
      throw new DoletRuntimeException(e, strings[9]);
    }
  }

  //
  // private field(s)
  //
  private final static StringStringHashMap accidentalDisplay =
    new StringStringHashMap();
  /**
   * Both maps are static and shared by every call; they are filled once in the static block below,
   * with lock() called after the puts.
   */
  private final static StringStringHashMap accidentalInsert =
    new StringStringHashMap();
  static {

    // XML representation
    accidentalDisplay.put("", "");
    accidentalDisplay.put("", "");
    accidentalDisplay.put("", "");
    accidentalDisplay.put("", "");
    accidentalDisplay.put("", "");
    accidentalDisplay.lock();

    // Finale insert command
    accidentalInsert.put("", "");
    accidentalInsert.put("", "");
    accidentalInsert.put("", "");
    accidentalInsert.put("", "");
    accidentalInsert.put("", "");
    accidentalInsert.lock();
  }

  //
  // localization field(s)
  //
  private final static String[] strings = {
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    ""
  };
}
