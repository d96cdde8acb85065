/*
 * Converts the nodes under an XML text element, or in a node list, into text for the notation
 * file, mapping dynamics, metronome, harp-pedal, percussion and other symbol elements to font
 * glyphs. A constructor fixes the nodes, starting fonts and caret use. A createAllText overload
 * then sets measure, entry and part, and createAllFinaleText parses the sound once and alternates
 * nextText with createFinaleText until the nodes run out. nextText packs nodes into one chunk
 * until encoding, position, alignment or enclosure changes, keeping committed font, alignment and
 * position in fields later chunks inherit. createFinaleText places each chunk as a page credit, or
 * as a text expression reused by its toString key.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.fonttools.SpecialFont;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apart from the three indices and useSound, which createAllFinaleText resets, the parsing fields
 * are never reset. So a second createAllText call on the same instance starts from the justify,
 * enclosure, position and font values the first run left behind.
 */
final class InputText
{
    private final Element input;
    private final Pdk fx;
    private final Version version;
    private final FinaleFromXml importer;
    private final Layout layout;
    /**
     * True only for the constructor that takes placement, offset and staff. nextText then treats
     * input itself as the one node and does not apply the parent-tag filter, and
     * createScoreExpression keeps the given placement, offset and staff instead of reading them
     * from input.
     */
    private final boolean singleElement;

    /**
     * Placement context set by the createAllText overloads. After the no-argument overload the
     * measure and edus are zero and part is null, so only credits, which never reach the
     * expression methods, can be placed that way.
     */
    private short finaleMeasure = 0;
    private int edus = 0;
    private PartFromXml part = null;

    /**
     * When non-null and the version is below FIN_2K9, createFinaleText attaches each chunk as a
     * staff expression on this entry instead of a score expression on the measure.
     */
    private Entry entry = null;
    /**
     * Running font state, started from the layout's word font. nextText copies each consumed
     * node's font into these fields, compares the next node against them to emit only the carets
     * that change, and createFinaleText uses the last values for the expression's size, font and
     * effects.
     */
    private short fontNumber = 0;
    private short fontSize  = 0;
    private short fontEfx  = 0;
    private String defaultFontName = "";

    /**
     * Alignment and position of the current chunk. nextText copies a node's values here only after
     * deciding not to split, and the has flags, once true, stay true for the rest of the
     * instance's life.
     */
    private String justify    = "";
    private String valign     = "";
    private String halign     = "";
    private String directive  = "";
    private short categoryID = 0;
    private double defaultX = 0;
    private double defaultY = 0;
    private boolean hasDefaultX = false;
    private boolean hasDefaultY = false;
    private double relativeX = 0;
    private double relativeY = 0;
    private boolean hasRelativeX = false;
    private boolean hasRelativeY = false;

    /**
     * Credit page number. The element constructor defaults it to 1 when the attribute is absent,
     * while the single-element constructor leaves it at 0 in that case.
     */
    private short page = 0;
    private final boolean isCredit;
    private final FontInfo fn;
    /**
     * Encoding of the current chunk. From FIN_2012 it holds the value of fx.getUnicodeEncoding().
     * Earlier versions set it from the first node whose encoding is known, and nextText splits
     * when a later node reports a different one.
     */
    private String encoding = "";

    /**
     * Text of the chunk last built by nextText, caret codes included; emptied at the start of
     * every nextText call and read by createFinaleText and toString.
     */
    private String output = "";
    /**
     * Enclosure of the current chunk; strings[42] is also the value nextText and the static
     * toString use for a node or expression with no enclosure of its own.
     */
    private String enclosure = strings[42];
    private final NodeList nodeList;
    /**
     * Upper bound of the walk in nextText and isDone: the list length, 1 for a lone non-sound
     * element with no list, and 0 when there is nothing to walk.
     */
    private final int nodeListLength;

    /**
     * thisNodeIndex is the next node to examine, outputIndex counts chunks built so far, and
     * inputIndex counts nodes consumed across the whole run. The split rule in nextText needs
     * inputIndex greater than zero, so the first consumed node never starts a chunk on its own.
     */
    private int thisNodeIndex = 0;
    private int outputIndex   = 0;
    private int inputIndex    = 0;

    private final InputSound sound;
    /**
     * True for credits in every constructor; otherwise it depends on the version reaching FIN_2K4,
     * except that the constructors give false when there is no input element.
     */
    private final boolean useCarets;

    /**
     * Result of sound.parse for the current run. createFinaleText uses it to keep an empty first
     * chunk, so a direction with sound but no visible text still produces an expression.
     */
    private boolean useSound = false;

    /**
     * Passed in by the single-element constructor; in other modes createScoreExpression reads
     * placement, offset and staff from input on each call. staff is a zero-based offset from the
     * part's start slot.
     */
    private String placement = "";
    /**
     * Set by createFinalePercussion to the font whose symbol matched, or emptied when none did.
     * nextText reads it right after that call to choose the percussion node's font.
     */
    private String percussionFont = "";
    private int offset = 0;
    private int staff  = 0;

    /**
     * Created by the first constructor that finds it null and then shared by all later instances,
     * whatever fx and version they were given.
     */
    private static CharsetChooser charsetChooser = null;

    /**
     * Maps a pedal step to its slot in the eight-character string built by createFinaleHarpPedals.
     * Slot 3 is never assigned here, because that method presets it and marks it as seen.
     */
    private static final StringIntHashMap harpPedalStepIndex
                                = new StringIntHashMap(-1);
    /**
     * Fallback for a dynamics name that has no single symbol in the generic music font; each value
     * is a short glyph sequence built from the char arrays below.
     */
    private static final StringStringHashMap compoundDynamics
                                = new StringStringHashMap();
    /**
     * Category IDs by element tag name, used by findMarkingCategory; 0 is what that method returns
     * for a null element.
     */
    private static final StringIntHashMap tagToCategoryID
                                = new StringIntHashMap(0);
    private static final StringIntHashMap wordsToCategoryID
                                = new StringIntHashMap(0);

    /**
     * Glyph sequences used only as compoundDynamics values; new String copies each one when the
     * map is filled.
     */
    private static final char[] pppppp = {'\u00b8', '\u00b8'};
    private static final char[] ppppp = {'\u00b8', '\u00b9'};
    private static final char[] ffffff = {'\u00ec', '\u00ec'};
    private static final char[] fffff = {'\u00ec', '\u00c4'};
    private static final char[] rfz = {'\u008e', 'Z'};
    private static final char[] rf = {'\u008e', 'f'};
    private static final char[] sff = {'S', 'f'};
    private static final char[] ffz = {'f', 'Z'};
    private static final char[] sfff = {'S', '\u00c4'};
    private static final char[] fffz = {'\u00c4', 'Z'};
    private static final char[] sfffz = {};

    /**
     * Initialised before the static block below, which reads entries such as strings[4]. The block
     * must therefore stay after this declaration. Every comparison in the class refers to entries
     * by index, so inserting or reordering entries changes the meaning of each strings[n] use.
     */
    private static final String[] strings = {
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")),
        unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask("")),
        unscramble(unmask("")), unscramble(unmask(""))
    };

    static {
        // Runs once when the class loads. Each table is locked after its last put, and the rest of
        // the class only reads from it.
        compoundDynamics.put(unscramble(unmask("")), new String(ffffff));
        compoundDynamics.put(unscramble(unmask("")), new String(fffff));
        compoundDynamics.put(unscramble(unmask("")), new String(pppppp));
        compoundDynamics.put(unscramble(unmask("")), new String(ppppp));
        compoundDynamics.put(unscramble(unmask("")), new String(rfz));
        compoundDynamics.put(unscramble(unmask("")), new String(rf));
        compoundDynamics.put(unscramble(unmask("")), new String(sff));
        compoundDynamics.put(unscramble(unmask("")), new String(ffz));
        compoundDynamics.put(unscramble(unmask("")), new String(sfff));
        compoundDynamics.put(unscramble(unmask("")), new String(fffz));
        compoundDynamics.put(unscramble(unmask("")), new String(sfffz));
        compoundDynamics.lock();

        harpPedalStepIndex.put("",0);
        harpPedalStepIndex.put("",1);
        harpPedalStepIndex.put("",2);
        harpPedalStepIndex.put("",4);
        harpPedalStepIndex.put("",5);
        harpPedalStepIndex.put("",6);
        harpPedalStepIndex.put("",7);
        harpPedalStepIndex.lock();


        // Tag names that give category 5 also include the three decoded directly here besides the
        // shared table entries; a tag listed twice keeps the last value put.
        tagToCategoryID.put(unscramble(unmask("")),5);
        tagToCategoryID.put(unscramble(unmask("")),5);
        tagToCategoryID.put(unscramble(unmask("")),5);
        tagToCategoryID.put(strings[4],1);
        tagToCategoryID.put(strings[5],4);
        tagToCategoryID.put(strings[91],4);
        tagToCategoryID.put(strings[43],5);
        tagToCategoryID.put(strings[89],5);
        tagToCategoryID.put(strings[11],5);
        tagToCategoryID.lock();


        // Keyed by element text rather than tag name: findMarkingCategory looks up a words
        // element's content here.
        wordsToCategoryID.put(unscramble(unmask("")),4);
        wordsToCategoryID.put(unscramble(unmask("")),4);
        wordsToCategoryID.put(unscramble(unmask("")),4);
        wordsToCategoryID.lock();

    }

    /**
     * Walks the descendants of input that getElementsByTagName returns. Nothing is consumed until
     * a createAllText call. Any exception, including one from creating the CharsetChooser, is
     * rethrown wrapped with a message from the string table.
     */
    InputText(final Element input,
              final FinaleFromXml importer,
              final Pdk fx,
              final  Version version)
    {
        try {

            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            singleElement = false;

            if (version.GE(Version.FIN_2012)) { // createXXXText uses encoding
                encoding = fx.getUnicodeEncoding();
            }

            if (importer != null) {
                layout = importer.getLayout();
            } else {
                layout = null;
            }

            // A new FontInfo per instance. With no layout or no word font, fontNumber, fontSize
            // and fontEfx stay 0 and defaultFontName stays empty.
            fn = new FontInfo(fx,version);
            if (layout != null && layout.getWordFont() != null) {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
            }

            if (input != null) {
                // An element with the credit tag is placed on a page by createFinaleText instead
                // of becoming an expression.
                isCredit = input.getTagName().equals(strings[32]);
                if (isCredit) {
                    // Missing page attribute means page 1.
                    page = DomTools.getShortAttribute(input,strings[57],(short) 1);
                    // Credits use carets regardless of version.
                    useCarets = true;
                } else {
                    useCarets = version.GE(Version.FIN_2K4);
                }

                nodeList = input.getElementsByTagName("");
                nodeListLength = nodeList.getLength();
                // The sound comes from the first child with tag strings[58]. InputSound is built
                // even when that child is absent, so sound is never null in this constructor.
                sound = new InputSound(DomTools.getFirstChild(input,strings[58]),fx,version);
            } else {
                nodeList = null;
                nodeListLength = 0;
                sound = new InputSound(null,fx,version);
                useCarets = false;
                isCredit = false;
            }

            try {
                // Created once for the class; a failure here gets its own message before the outer
                // handler wraps it again.
                if (charsetChooser == null) {
                    charsetChooser = new CharsetChooser(fx,version);
                }
            } catch (Throwable e) {
                throw new DoletRuntimeException(e,strings[59]);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[56]);
        }

    }

    /**
     * Handles one element with placement, offset and staff supplied by the caller, so
     * createScoreExpression does not read them from input.
     */
    InputText(final Element input,
    		  final String placement,
    		  final int offset,
    		  final int staff,
              final FinaleFromXml importer,
              final Pdk fx,
              final  Version version)
    {
        try {
        	
            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            singleElement = true;

            if (version.GE(Version.FIN_2012)) { // createXXXText uses encoding
                encoding = fx.getUnicodeEncoding();
            }

            this.placement = placement;
            this.offset = offset;
            this.staff  = staff;
            
            if (importer != null) {
                layout = importer.getLayout();
            } else {
                layout = null;
            }

            fn = new FontInfo(fx,version);
            if (layout != null && layout.getWordFont() != null) {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
            }

            if (input != null) {
                isCredit = input.getTagName().equals(strings[32]);
                if (isCredit) {
                    // Unlike the element constructor, page stays 0 when the attribute is absent.
                    if (input.hasAttribute(strings[57])) {
                        page = DomTools.getShortAttribute(input,strings[57],(short) 1);
                    }
                    useCarets = true;
                } else {
                    useCarets = version.GE(Version.FIN_2K4);
                }

                // A lone sound element yields no text: nodeListLength 0 makes isDone true at once,
                // so createAllFinaleText only parses the sound.
                if (input.getTagName().equals(strings[58])) {
                    nodeList = null;
                    nodeListLength = 0;
                    sound = new InputSound(input,fx,version);
                } else {
                    // Any other element is the single node nextText examines, with sound left null
                    // so createAllFinaleText skips parsing and toString adds no sound part.
                    nodeList = null;
                    nodeListLength = 1;
                    sound = null;
                }
            } else {
                nodeList = null;
                nodeListLength = 0;
                sound = new InputSound(null,fx,version);

                useCarets = false;
                isCredit = false;
            }

            try {
                if (charsetChooser == null) {
                    charsetChooser = new CharsetChooser(fx,version);
                }
            } catch (Throwable e) {
                throw new DoletRuntimeException(e,strings[59]);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[56]);
        }

    }

    /**
     * Takes a prepared node list with no enclosing element. input stays null, credits are off and
     * the sound is built from nothing, while carets depend only on the version.
     */
    InputText(final NodeList nodeList,
              final FinaleFromXml importer,
              final Pdk fx,
              final  Version version)
    {
        try {
            this.input = null;

            this.importer = importer;
            this.fx = fx;
            this.version = version;
            singleElement = false;

            if (version.GE(Version.FIN_2012)) { // createXXXText uses encoding
                encoding = fx.getUnicodeEncoding();
            }

            if (importer != null) {
                layout = importer.getLayout();
            } else {
                layout = null;
            }

            fn = new FontInfo(fx,version);
            if (layout != null && layout.getWordFont() != null) {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
            }

            this.nodeList = nodeList;
            nodeListLength = nodeList.getLength();
            sound = new InputSound(null,fx,version);

            useCarets = version.GE(Version.FIN_2K4);
            isCredit = false;

            try {
                if (charsetChooser == null) {
                    charsetChooser = new CharsetChooser(fx,version);
                }
            } catch (Throwable e) {
                throw new DoletRuntimeException(e,strings[59]);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[56]);
        }

    }

    /**
     * True once the walk has passed the last node; createAllFinaleText checks it before each
     * nextText call.
     */
    public boolean isDone() {
        return thisNodeIndex >= nodeListLength;
    }

    /**
     * Words elements, with tag strings[8], are classed by their text through wordsToCategoryID;
     * any other element is classed by tag name through tagToCategoryID. A null element gives 0.
     */
    private short findMarkingCategory(final Element element)
    {
        try {
            if (element == null) return 0;

            final String tagName = element.getTagName();
            if (tagName.equals(strings[8])) {
                return (short) wordsToCategoryID.get(DomTools.getText(element));
            }

            return (short) tagToCategoryID.get(tagName);
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[123]);
        }
    }

    /**
     * Builds the next chunk into output starting at thisNodeIndex and returns true. It returns
     * false only when there is no input, no node left, or the font cannot be loaded. Each call
     * that returns true leaves thisNodeIndex at least one past where it started. That holds
     * because a split can only happen after the first node examined. So the loop in
     * createAllFinaleText ends.
     */
    private boolean nextText ()
    {
        try {
            output = "";
            if (input == null || thisNodeIndex >= nodeListLength) {
                return false;
            }
            // fn is reloaded from the committed fontNumber because the previous call may have
            // loaded another font for a node it then split off.
            if (!fn.load(fontNumber)) return false;

            final StringBuffer outputBuffer = new StringBuffer("");
            // Per-node encoding. From FIN_2012 it stays fixed. Before that each node sets it and
            // it is compared with this.encoding, the chunk's encoding.
            String encoding = "";
            if (version.GE(Version.FIN_2012)) { // createXXXText uses encoding
                encoding = fx.getUnicodeEncoding();
            }
            // node index this call started from; later nodes may be split off
            final int firstIndex = thisNodeIndex;
            int i = thisNodeIndex;
            String prevTagName = "";

            // Only the chunk's first consumed node gets a full caret set; later nodes emit just
            // the parts that differ.
            boolean firstNode = true;
            while (i < nodeListLength) {
                final Element child;
                if (singleElement) {
                    child = input;
                } else {
                    child = (Element) nodeList.item(i);
                }
                final String childTagName = child.getTagName();
                final Element parentNode = (Element) child.getParentNode();
                final String parentTagName = parentNode.getTagName();
                // Nodes whose parent has neither tag strings[23] nor the credit tag are skipped,
                // unless they have tag strings[44] or this is single-element mode. Skipping
                // advances thisNodeIndex without adding text or touching inputIndex.
                if ((!parentTagName.equals(strings[23])) &&
                    (!parentTagName.equals(strings[32])) &&
                    (!childTagName.equals(strings[44])) &&
                    (!singleElement)) {
                    thisNodeIndex = i + 1;
                } else if (childTagName.equals(strings[3]) ||
                           childTagName.equals(strings[41]) ||
                           childTagName.equals(strings[10])) {
                    thisNodeIndex = i + 1;
                } else {
                    // Everything a node would change is held in these locals and copied to the
                    // fields only after the split test. A node that starts a new chunk therefore
                    // leaves the current chunk's state untouched and is examined again by the next
                    // call.
                    boolean splitThisNode    = false;
                    boolean hasDefaultXHere  = false;
                    boolean hasDefaultYHere  = false;
                    boolean hasRelativeXHere = false;
                    boolean hasRelativeYHere = false;
                    boolean hasJustifyHere   = false;
                    boolean hasHalignHere     = false;
                    boolean hasValignHere     = false;
                    double defaultXHere  = 0;
                    double defaultYHere  = 0;
                    double relativeXHere = 0;
                    double relativeYHere = 0;
                    String justifyHere = "";
                    String halignHere   = "";
                    String valignHere   = "";

                    // Fonts start from the previous node's values, so a node that sets nothing
                    // inherits them and emits no extra carets.
                    short fontSizeHere = fontSize;
                    short fontEfxHere = fontEfx;
                    short fontNumberHere = fontNumber;
                    String enclosureHere = strings[42];
                    boolean newEnclosureHere = false;
                    final String fontName = FontInfo.newFontName(child.getAttribute(strings[7]),false);
                    String outputThis = "";

                    // These tags carry their text as output. Other tags are converted to glyphs
                    // further down, and a strings[31] image element that finds no glyph is
                    // switched to text there.
                    boolean isText = childTagName.equals(strings[8]) ||
                                     childTagName.equals(strings[12]) ||
                                     childTagName.equals(strings[28]) ||
                                     childTagName.equals(strings[44]) ||
                                     childTagName.equals(strings[11]);
                    if (isText) {
                        outputThis = DomTools.getText(child);
                        if (version.LT(Version.FIN_2012)) {
                            encoding = charsetChooser.getEncoding(outputThis);
                        }
                        // An element with tag strings[28] takes its enclosure from attribute
                        // strings[2], defaulting to strings[52], and always counts as a new
                        // enclosure for the comparison below.
                        if (childTagName.equals(strings[28])) {
                            if (child.hasAttribute(strings[2])) {
                                enclosureHere = child.getAttribute(strings[2]);
                            } else {
                                enclosureHere = strings[52];
                            }
                            newEnclosureHere = true;

                            if (enclosureHere.equals(strings[52])) {

                                String fontToUse = fontName;
                                if (fontName.length() > 0) {
                                    fontToUse = fontName;
                                } else {
                                    fontToUse = defaultFontName;
                                }

                                // With font strings[30] only the first character is kept,
                                // lowercased unless the second character is an apostrophe. So "Ab"
                                // becomes "a" while "A'" stays "A". The enclosure is then dropped
                                // back to strings[42].
                                if (fontToUse.equals(strings[30])) {
                                    boolean hasOneApostrophe = false;
                                    if (outputThis.length() > 1) {
                                        final char secondChar = outputThis.charAt(1);
                                        if (secondChar == '\'') hasOneApostrophe = true;
                                    }

                                    if (hasOneApostrophe) {
                                        outputThis = outputThis.substring(0,1);
                                    } else {
                                        outputThis = outputThis.substring(0,1).toLowerCase();
                                    }
                                    enclosureHere = strings[42];
                                    newEnclosureHere = true;
                                    if (version.LT(Version.FIN_2012)) {
                                        encoding = strings[37];
                                    }
                                } else if (fontToUse.equals(strings[47])) {
                                    // A single capital is shifted by 151 code units in font
                                    // strings[47]. For example 'A', 65, becomes 216. Only then is
                                    // the enclosure reset to strings[42]; other text keeps the
                                    // enclosure set above.
                                    if (outputThis.length() == 1) {
                                        final char theChar = outputThis.charAt(0);
                                        if (theChar >= 'A' && theChar <= 'Z') {
                                            outputThis = String.valueOf((char) (theChar + 151));
                                            enclosureHere = strings[42];
                                            newEnclosureHere = true;
                                        }
                                    }
                                    if (version.LT(Version.FIN_2012)) {
                                        encoding = strings[37];
                                    }

                                }
                            }

                        } else if (childTagName.equals(strings[11])) {
                            enclosureHere = strings[16];
                            newEnclosureHere = true;
                        } else {
                            enclosureHere = strings[42];
                        }
                    } else {
                        // Before FIN_2012, metronome (strings[26]) and harp-pedal (strings[43])
                        // glyphs get no encoding of their own and inherit the chunk's. Other
                        // symbol nodes use strings[37].
                        if (version.LT(Version.FIN_2012)) {
                            if (childTagName.equals(strings[26]) ||
                                childTagName.equals(strings[43])) {
                                encoding = "";
                            } else {
                                encoding = strings[37];
                            }
                        }
                    }

                    // A node whose known encoding differs from the chunk's known encoding must
                    // start a new chunk, since a chunk carries a single encoding.
                    if (version.LT(Version.FIN_2012)) {
                        if (encoding.length() > 0 &&
                            this.encoding.length() > 0 &&
                            !encoding.equals(this.encoding)) {

                            // Every split test uses this guard: at least one node must have been
                            // consumed in the run and this must not be the first node examined in
                            // the call. The node that opens a call is therefore always consumed.
                            splitThisNode |= (inputIndex > 0 && i > firstIndex);
                        }

                        // An unknown encoding takes the chunk's, so it never causes a split later.
                        if (encoding.length() == 0) {
                            encoding = this.encoding;
                        }
                    }

                    // Without carets a chunk holds just one node: every later node examined in the
                    // call is split off.
                    if (!useCarets) {
                        splitThisNode |= (inputIndex > 0 && i > firstIndex);
                    }

                    // Any explicit position attribute splits, even if its value equals the current
                    // one, because the chunk can have only one position.
                    if (child.hasAttribute(strings[34])) {
                        hasDefaultXHere = true;
                        defaultXHere = DomTools.getDoubleAttribute(child,strings[34]);
                        splitThisNode |= (inputIndex > 0 && i > firstIndex);
                    }
                    if (child.hasAttribute(strings[53])) {
                        hasDefaultYHere = true;
                        defaultYHere = DomTools.getDoubleAttribute(child,strings[53]);
                        splitThisNode |= (inputIndex > 0 && i > firstIndex);
                    }

                    if (child.hasAttribute(strings[17])) {
                        hasRelativeXHere = true;
                        relativeXHere = DomTools.getDoubleAttribute(child,strings[17]);
                        splitThisNode |= (inputIndex > 0 && i > firstIndex);
                    }
                    if (child.hasAttribute(strings[29])) {
                        hasRelativeYHere = true;
                        relativeYHere = DomTools.getDoubleAttribute(child,strings[29]);
                        splitThisNode |= (inputIndex > 0 && i > firstIndex);
                    }

                    // Justification splits only when it differs from the chunk's current value,
                    // unlike the position attributes.
                    if (child.hasAttribute(strings[19])) {
                        hasJustifyHere = true;
                        justifyHere = child.getAttribute(strings[19]);
                        if (!justify.equals(justifyHere)) {
                            splitThisNode |= (inputIndex > 0 && i > firstIndex);
                        }
                    }
                    if (child.hasAttribute(strings[49])) {
                        hasHalignHere = true;
                        halignHere = child.getAttribute(strings[49]);
                        if (!halign.equals(halignHere)) {
                            splitThisNode |= (inputIndex > 0 && i > firstIndex);
                        }
                    } else if (child.hasAttribute(strings[19])) {
                        if (!halign.equals(justifyHere)) {
                             hasHalignHere = true;
                             halignHere = justifyHere;
                             splitThisNode |= (inputIndex > 0 && i > firstIndex);
                        }
                    }

                    if (child.hasAttribute(strings[24])) {
                        hasValignHere = true;
                        valignHere = child.getAttribute(strings[24]);
                        if (!valign.equals(valignHere)) {
                            splitThisNode |= (inputIndex > 0 && i > firstIndex);
                        }
                    }

                    // A new enclosure that equals the chunk's current one clears newEnclosureHere,
                    // so the commit below does not rewrite it and no split is forced.
                    if (child.hasAttribute(strings[2]) ||
                        newEnclosureHere ) {
                        if (!newEnclosureHere) {
                            enclosureHere = child.getAttribute(strings[2]);
                        }
                        if (!enclosure.equals(enclosureHere)) {
                            splitThisNode |= (inputIndex > 0 && i > firstIndex);
                            newEnclosureHere = true;
                        } else {
                            newEnclosureHere = false;
                        }
                    }

                    // Read from input, not from the child, so every chunk of one element shares
                    // the same directive setting.
                    boolean isDirective =
                        (input.getAttribute(strings[44]).equals(strings[38]));
                    if (!isText) {
                        // Symbol nodes replace outputThis with glyphs. A lookup that finds nothing
                        // leaves it empty, and the node still adds its carets.
                        if (childTagName.equals(strings[4])) {
                            outputThis = createFinaleDynamics(createSymbolName(child));
                        } else if (childTagName.equals(strings[26])) {
                            outputThis = createFinaleMetronome(child,true);
                        } else if (childTagName.equals(strings[43])) {
                            outputThis = createFinaleHarpPedals(child);
                        } else if (childTagName.equals(strings[13])) {
                            outputThis = createFinalePercussion(child);
                        } else if (childTagName.startsWith(strings[31])) {
                            final String finaleImageName = DomTools.getText(child);
                            if (childTagName.equals(strings[51]) &&
                                (finaleImageName.endsWith(strings[33]) ||
                                 finaleImageName.endsWith(strings[18]) ||
                                 finaleImageName.endsWith(strings[39]))) {
                                final int finEquiv =
                                      MusicFont.getGeneric().getSymbol(finaleImageName);
                                if (finEquiv > 0) {
                                    outputThis = new String(Character.toChars(finEquiv));
                                } else {
                                    outputThis = "";
                                }
                            } else {
                                outputThis = "";
                            }
                            if (outputThis.length() == 0) {
                                outputThis = finaleImageName;
                                isText = true;
                                if (childTagName.equals(strings[50])) {
                                    outputThis = child.getAttribute(strings[35]) + ' ' + outputThis;
                                }
                            }
                        } else {
                            // Remaining symbol elements are looked up in the generic music font by
                            // the name createSymbolName builds.
                            final String symbolName = createSymbolName(child);
                            final int finEquiv = MusicFont.getGeneric().getSymbol(symbolName);
                            if (finEquiv > 0) {
                                outputThis = new String(Character.toChars(finEquiv));
                            } else {
                                outputThis = "";
                            }
                        }
                
                        // Symbol nodes default to the layout's music font. The branches below may
                        // switch metronome, harp, percussion and strings[5] nodes to another font,
                        // and send image text to the word font.
                        fontNumberHere = layout.getMusicFont().getFont();
                        fontSizeHere = layout.getMusicFont().getSize();
                        // Metronome and harp glyphs use a words font: the node's own font name
                        // when it starts with strings[45], otherwise an engraver-text font matched
                        // to the layout's word font. Either way the size comes from the word font.
                        if (childTagName.equals(strings[26]) ||
                            childTagName.equals(strings[43])) {
                            final FontInfo wordsFont = new FontInfo(fx,version);
                            boolean foundOne = true;
                            if (fontName.startsWith(strings[45])) {
                                foundOne = wordsFont.loadFont(fontName,true);
                            } else {
                                foundOne = wordsFont.loadEngraverText(layout.getWordFont().getFontName(),true);
                            }
                            if (foundOne) {
                                fontNumberHere = wordsFont.getCmper();
                                fontSizeHere = layout.getWordFont().getSize();
                            }
                        } else if (childTagName.equals(strings[13])) {
                           if (fn.loadFont(percussionFont,true)) {
                               fontNumberHere = fn.getCmper();
                               fontSizeHere = layout.getMusicFont().getSize();
                           }
                       } else if (childTagName.equals(strings[5])) {
                           boolean foundOne = false;
                           if (fontName.equals(strings[21]) ||
                               layout.getMusicFont().getFontName().equals(strings[21])) {

                               foundOne = fn.loadFont(strings[21],false);
                               if (foundOne) {
                                   outputThis = Character.toString((char) 0x00da);
                               }
                           }
                           
                           final FontInfo wordsFont = foundOne ? fn : new FontInfo(fx,version);
                           if (!foundOne) {
                               foundOne = wordsFont.loadFont(strings[15],true);
                           }
                           if (foundOne) {
                               fontNumberHere = wordsFont.getCmper();
                               fontSizeHere = layout.getMusicFont().getSize();
                           }
                       } else if (isText) {
                            fontNumberHere = layout.getWordFont().getFont();
                            fontSizeHere = layout.getWordFont().getSize();
                        }
                        // An image element turned into text is given a charset-chosen encoding and
                        // tested for a split again, as other text nodes were at the top.
                        if (version.LT(Version.FIN_2012)) {
                            if (isText) {
                                encoding = charsetChooser.getEncoding(outputThis);
                                if (encoding.length() > 0 &&
                                    this.encoding.length() > 0 &&
                                    !encoding.equals(this.encoding)) {

                                    splitThisNode |= (inputIndex > 0 && i > firstIndex);
                                }

                                if (encoding.length() == 0) {
                                    encoding = this.encoding;
                                }
                            }
                        }
                    }

                    // The node is left unconsumed: thisNodeIndex points at it, so the next call
                    // reads it again as its first node.
                    if (splitThisNode) {
                        thisNodeIndex = i;
                        break;
                    }

                    // From here the node belongs to this chunk, so its locally read values become
                    // the chunk's state.
                    if (hasDefaultXHere) {
                        hasDefaultX = true;
                        defaultX = defaultXHere;
                    }
                    if (hasDefaultYHere) {
                        hasDefaultY = true;
                        defaultY = defaultYHere;
                    }
                    if (hasRelativeXHere) {
                        hasRelativeX = true;
                        relativeX = relativeXHere;
                    }
                    if (hasRelativeYHere) {
                        hasRelativeY = true;
                        relativeY = relativeYHere;
                    }
                    if (hasJustifyHere) {
                        justify = justifyHere;
                    }
                    if (hasHalignHere) {
                        halign = halignHere;
                    }
                    if (hasValignHere) {
                        valign = valignHere;
                    }
                    if (newEnclosureHere) {
                        enclosure = enclosureHere;
                    }

                    // The chunk's encoding is replaced only by a known one; an empty node encoding
                    // keeps the current value.
                    if (version.LT(Version.FIN_2012)) {
                        if (encoding.length() > 0) {
                            this.encoding = encoding;
                        }
                    }

                    // Category and directive are overwritten by each consumed node, so the chunk
                    // keeps those of its last node.
                    categoryID = findMarkingCategory(child);

                    if (isDirective) {
                        directive = strings[38];
                    } else {
                        directive = strings[48];
                    }

                    // A text node's font is looked up by name and encoding when a font name is
                    // given, when the chunk's encoding is known, or when the previous node was a
                    // metronome. In all other cases fontNumberHere stays inherited.
                    if (isText) {
                        if (fontName.length() > 0 ||
                            this.encoding.length() > 0 ||
                            prevTagName.equals(strings[26])) {
                            final String fontToUse;
                            if (fontName.length() == 0) {
                               fontToUse = defaultFontName;
                            } else {
                               fontToUse = fontName;
                            }
                           if (fn.loadFontNameEncoding(fontToUse,this.encoding)) {
                               fontNumberHere = fn.getCmper();
                           }
                        }
                        // A credit without default-x or default-y is placed at half the page size
                        // in these units. For example, with a page width of 2400 and a factor
                        // product of 1 it gets x 1200, centred with strings[25] unless the node
                        // gave its own alignment.
                        if (isCredit && ((!hasDefaultX) || (!hasDefaultY))) {
                            if (!hasDefaultX) {
                                defaultX = layout.getPageWidth() /
                                           (Position.getEvpuFactor() * Position.getPageScalingFactor() * 2);
                                if (!hasJustifyHere && !hasHalignHere) {
                                    justify = strings[25];
                                    halign = strings[25];
                                }
                            }
                            if (!hasDefaultY) {
                                defaultY = layout.getPageHeight() /
                                           (Position.getEvpuFactor() * Position.getPageScalingFactor() * 2);
                                if (!hasValignHere) {
                                    valign = strings[20];
                                }

                                // relative-y is clamped to 60 percent of the computed default-y,
                                // so with defaultY 500 a relative-y of 400 becomes 300 and -450
                                // becomes -300.
                                if (hasRelativeY) {
                                    if (relativeY > 0.6 * defaultY) {
                                        relativeY = 0.6 * defaultY;
                                    } else if (relativeY < -0.6 * defaultY) {
                                        relativeY = -0.6 * defaultY;
                                    }
                                }
                            }
                        }
                     } else {
                        // Symbol nodes load the chosen font number into fn, so the carets built
                        // below describe that font.
                        fn.load(fontNumberHere);
                    }
                    // The font size is taken either as written or divided by the page scaling
                    // factor, whichever lies closer to a whole number. The absolute flag is set
                    // only for the first. For example, 11.9 at scale 0.85 gives 14.0 against 12,
                    // so 14 is used with the flag cleared.
                    if (version.GE(Version.FIN_2K3) && child.hasAttribute(strings[0]) && isText) {
                        final double xmlFontSize = DomTools.getDoubleAttribute(child,strings[0]);
                        final double efxFontSize = xmlFontSize / Position.getPageScalingFactor();
                        final short iefxFontSize = (short) Math.round(efxFontSize);
                        final short ixmlFontSize = (short) Math.round(xmlFontSize);
                        if (Math.abs(xmlFontSize - ixmlFontSize)
                            < Math.abs(efxFontSize - iefxFontSize)) {
                            fontSizeHere = ixmlFontSize;
                            fontEfxHere = Efx.setAbsolute(fontEfxHere,true);
                        } else {
                            fontSizeHere = iefxFontSize;
                            fontEfxHere = Efx.setAbsolute(fontEfxHere,false);
                         }
                      }

                      // Italic is set when attribute strings[1] equals strings[36] and cleared for
                      // any other value. Bold, underline and strikeout follow below, each changed
                      // only when its attribute is present.
                      if (child.hasAttribute(strings[1])) {
                        if (child.getAttribute(strings[1]).equals(strings[36])) {
                            fontEfxHere = Efx.setItalic(fontEfxHere,true);
                        } else {
                            fontEfxHere = Efx.setItalic(fontEfxHere,false);
                        }
                    }
                    if (child.hasAttribute(strings[54])) {
                        if (child.getAttribute(strings[54]).equals(strings[6])) {
                            fontEfxHere = Efx.setBold(fontEfxHere,true);
                        } else {
                            fontEfxHere = Efx.setBold(fontEfxHere,false);
                        }
                    }
                    if (child.hasAttribute(strings[27])) {
                        if (DomTools.getIntAttribute(child,strings[27]) > 0) {
                            fontEfxHere = Efx.setUnderline(fontEfxHere,true);
                        } else {
                            fontEfxHere = Efx.setUnderline(fontEfxHere,false);
                        }
                    }
                    if (child.hasAttribute(strings[14])) {
                        if (DomTools.getIntAttribute(child,strings[14]) > 0) {
                            fontEfxHere = Efx.setStrikeout(fontEfxHere,true);
                        } else {
                            fontEfxHere = Efx.setStrikeout(fontEfxHere,false);
                        }
                    }
                    // With carets, attribute strings[40] is scaled by 1000 and rounded, so 1.25
                    // becomes 1250, then appended after the font carets with prefix strings[9].
                    String xmlSize = "";
                    if (useCarets && child.hasAttribute(strings[40])) {
                        final double rawXmlSize = DomTools.getDoubleAttribute(child,strings[40]);
                        final int newXmlSize = (int) Math.round(rawXmlSize * 1000);
                        xmlSize = strings[9] + String.valueOf(newXmlSize) + "";
                    }
                    // A print value of strings[48] hides the text; any other value leaves the
                    // hidden flag as inherited.
                    final String print = child.getAttribute(strings[22]);
                    if (print.equals(strings[48])) {
                        fontEfxHere = Efx.setHidden(fontEfxHere,true);
                    }

                    // The first node states font, size and effects in full. Later nodes are
                    // compared with the previous node's values, still in the fields until the
                    // updates below, and emit only those that differ.
                    if (useCarets) {
                        if (firstNode) {
                           outputBuffer.append(fn.carets(!isCredit,fontSizeHere,fontEfxHere));
                           firstNode = false;
                        } else {
                            if (fontNumberHere != fontNumber) {
                                outputBuffer.append(fn.carets(!isCredit));
                            }
                            if (fontSizeHere != fontSize) {
                                outputBuffer.append(SizeFont.sizeCarets(fontSizeHere));
                            }
                            if (fontEfxHere != fontEfx) {
                                outputBuffer.append(Efx.carets(fontEfxHere,version));
                            }
                        }
                        if (xmlSize.length() > 0) {
                            outputBuffer.append(xmlSize);
                        }
                    }

                    // Committing the font only now lets the caret comparison above see the
                    // previous node's font, size and effects.
                    outputBuffer.append(outputThis);
                    prevTagName = childTagName;
                    fontSize = fontSizeHere;
                    fontEfx = fontEfxHere;
                    fontNumber = fontNumberHere;
                    thisNodeIndex = i + 1;
                    inputIndex++;
                }
                i++;
            }
            // outputIndex counts this chunk even when no node was consumed and output is empty;
            // createFinaleText relies on that count.
            output = outputBuffer.toString();
            outputIndex++;
            return true;
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[46]);
        }
    }

    /**
     * Turns the name built by createSymbolName into glyphs. The first nine characters are dropped
     * before the lookup. An empty remainder, or one that starts with the marker searched for
     * below, gives an empty string.
     */
    private String createFinaleDynamics(final String musicxmlName)
    {
        try {
            String finaleDynamics = "";
            final String designator = musicxmlName.substring(9);

            if (designator.length() == 0) return "";

            // When the marker appears later in the name, only the part before it is looked up, so
            // a trailing suffix does not prevent a match.
            final int sfzIndex = designator.indexOf("");
            if (sfzIndex > 0) {
                finaleDynamics = designator.substring(0,sfzIndex);
            } else if (sfzIndex == 0) {
                return "";
            } else {
                finaleDynamics = designator;
            }

            // A single glyph from the generic music font wins; otherwise the compoundDynamics
            // table supplies the sequence.
            final int finEquiv = MusicFont.getGeneric().getSymbol(finaleDynamics);
            if (finEquiv > 0) {
                return new String(Character.toChars(finEquiv));
            }

            return compoundDynamics.get(finaleDynamics);
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[80]);
        }
    }

    /**
     * Returns the glyph for a percussion element, trying font strings[125] before strings[124] and
     * recording the winner in percussionFont for nextText. Versions before FIN_2011 get nothing
     * and percussionFont stays empty.
     */
    private String createFinalePercussion(final Element percussionElement)
    {
        try {
            percussionFont = "";
            if (version.LT(Version.FIN_2011)) {
                return "";
            }

            final String name = createSymbolName(percussionElement);

            final int finEquiv1 = SpecialFont.getFont(fx,strings[125]).getSymbol(name);
            if (finEquiv1 > 0) {
                percussionFont = strings[125];
                return new String(Character.toChars(finEquiv1));
            }

            final int finEquiv2 = SpecialFont.getFont(fx,strings[124]).getSymbol(name);
            if (finEquiv2 > 0) {
                percussionFont = strings[124];
                return new String(Character.toChars(finEquiv2));
            }

            return "";
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[126]);
        }
    }

    /**
     * Builds an eight-character pedal string from the child pedal elements. Each known step sets
     * its slot to 'o' for alter -1, 'p' for alter 1, or leaves 'O' for alter 0. The result is
     * empty unless all seven steps appear; with every alter 0 it is "OOOPOOOO".
     */
    private String createFinaleHarpPedals(final Element pedalsElement)
    {
        try {
            // Slot 3 is preset and marked as seen, so only the seven mapped steps need to be
            // found.
            final char[] harpPedals = {'O','O','O','P','O','O','O','O'};
            final boolean[] harpPedalSeen = new boolean[] {false,false,false,true,false,false,false,false};
            String step = "";
            int alter = 0;
            final NodeList nodeList = pedalsElement.getChildNodes();
            for (int i = 0, ic = nodeList.getLength(); i < ic; i++) {
                final Node node = nodeList.item(i);
                 if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element pedalElement = (Element) node;
                    final Element stepPedal = DomTools.getFirstOfAll(pedalElement,strings[119]);
                    final Element alterPedal  = DomTools.getFirstOfAll(pedalElement,strings[118]);
                    step = DomTools.getText(stepPedal);
                    // A missing or unreadable alter defaults to -2, which matches none of the
                    // accepted values and makes the whole result empty. A repeated step keeps the
                    // last pedal's setting.
                    alter = DomTools.getIntText(alterPedal,-2);

                    // Steps without a mapping, or mapped outside the eight slots, are ignored
                    // rather than rejected.
                    final int index = harpPedalStepIndex.get(step);
                    if (index >= 0 && index < harpPedals.length) {
                        if (alter == -1) {
                            harpPedals[index] = 'o';
                        } else if (alter == 1) {
                            harpPedals[index] = 'p';
                        } else if (alter != 0) {
                            return "";
                        }
                        harpPedalSeen[index] = true;
                    }
                 }
             }

             for (int i = 0, ic = harpPedalSeen.length; i < ic; i++) {
                 if (!harpPedalSeen[i]) return "";
             }

             return new String(harpPedals);           
                
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[117]);
        }
    }

    /**
     * Builds metronome glyphs as code points in the metronome text font. An element with a
     * strings[114] child yields an empty string. simple picks strings[106] rather than
     * strings[103] for the 'c' forms below, and nextText always passes true.
     */
    private String createFinaleMetronome(final Element metronomeElement,
    		boolean simple)
    {
        try {
            final Element perMinute = DomTools.getFirstChild(metronomeElement,strings[114]);
            if (perMinute != null) return "";
            final MusicTextFont mtf = MusicTextFont.getFont(fx,strings[112]);
            final NodeList children = metronomeElement.getElementsByTagName("");
            final Element beatUnitElement = DomTools.getFirstChild(metronomeElement,strings[108]);
            String beatUnit = "";
            if (beatUnitElement != null) {
                beatUnit = DomTools.getText(beatUnitElement).trim();
            }

            // Sized from the descendant count, the beat-unit text length and 5 for parentheses and
            // separators; symbolIndex counts the slots actually filled.
            final int symbols[] = new int[children.getLength() + beatUnit.length() + 5];
            int symbolIndex = 0;


            // Parentheses are drawn only when attribute strings[113] equals strings[38]. A symbol
            // lookup that returns 0 does not advance symbolIndex, so its slot is overwritten by
            // the next glyph.
            final boolean hasParens =
               metronomeElement.getAttribute(strings[113]).equals(strings[38]);
            if (hasParens) {
                symbols[symbolIndex] = mtf.getSymbol(strings[104]);
                if (symbols[symbolIndex] > 0) symbolIndex++;
            }
            boolean seenBeatUnit = false;
            for (int i = 0, ic = children.getLength(); i < ic; i++) {
                final Element child = (Element) children.item(i);
                final String childTagName = child.getTagName();
                    // The first strings[115] descendant adds its glyph alone; each later one is
                    // preceded by " = ".
                    if (childTagName.equals(strings[115])) {
                    if (seenBeatUnit) {
                        symbols[symbolIndex] = 0x0020;
                        symbolIndex++;
                        symbols[symbolIndex] = 0x003d;
                        symbolIndex++;
                        symbols[symbolIndex] = 0x0020;
                        symbolIndex++;
                    }
                    final String beatUnitDotText = DomTools.getText(child);
                    symbols[symbolIndex] = mtf.getSymbol(beatUnitDotText);
                    if (symbols[symbolIndex] > 0) symbolIndex++;
                    seenBeatUnit = true;
                } else if (childTagName.equals(strings[102])) {
                    symbols[symbolIndex] = mtf.getSymbol(childTagName);
                    if (symbols[symbolIndex] > 0) symbolIndex++;
                } else {
                    symbols[symbolIndex] = 0x0020;
                    symbolIndex++;
                    symbols[symbolIndex] = 0x003d;
                    symbolIndex++;
                    symbols[symbolIndex] = 0x0020;
                    symbolIndex++;
                    boolean isNumber = true;
                    try {
                        Integer.parseInt(beatUnit);
                    } catch (NumberFormatException e) {
                        isNumber = false;
                    }
                    if (isNumber) {
                        for (int j = 0, jc = beatUnit.length(); j < jc; j++) {
                            symbols[symbolIndex] = beatUnit.charAt(j);
                            symbolIndex++;
                        }
                    } else {
                        for (int j = 0, jc = beatUnit.length(); j < jc;) {
                            final char thisChar = beatUnit.charAt(j);
                            // At a 'c' the patterns strings[103], strings[111], strings[106] and
                            // strings[107] are tried in that order. The first that matches and
                            // gives a symbol consumes its length. A lone 'c' is copied as 0x0063.
                            if (thisChar == 'c') {
                                boolean foundAlla = false;
                                if (beatUnit.length() >= j + 3 &&
                                    beatUnit.substring(j,j+3).equals(strings[103])) {
                                    if (simple) {
                                        symbols[symbolIndex] = mtf.getSymbol(strings[106]);
                                    } else {
                                        symbols[symbolIndex] = mtf.getSymbol(strings[103]);
                                    }
                                    if (symbols[symbolIndex] > 0) {
                                        symbolIndex++;
                                        foundAlla = true;
                                        j += 3;
                                    }
                                } else if (beatUnit.length() >= j + 2 &&
                                    beatUnit.substring(j,j+2).equals(strings[111])) {
                                    if (simple) {
                                        symbols[symbolIndex] = mtf.getSymbol(strings[106]);
                                    } else {
                                        symbols[symbolIndex] = mtf.getSymbol(strings[103]);
                                    }
                                    if (symbols[symbolIndex] > 0) {
                                        symbolIndex++;
                                        foundAlla = true;
                                        j += 2;
                                    }
                                } else if (beatUnit.length() >= j + 2 &&
                                    beatUnit.substring(j,j+2).equals(strings[106])) {
                                    symbols[symbolIndex] = 0x0063;
                                    symbolIndex++;
                                    j += 2;
                                    foundAlla = true;
                                } else if (beatUnit.length() >= j + 5 &&
                                        beatUnit.substring(j,j+5).equals(strings[107])) {
                                        if (simple) {
                                            symbols[symbolIndex] = mtf.getSymbol(strings[106]);
                                        } else {
                                            symbols[symbolIndex] = mtf.getSymbol(strings[103]);
                                        }                                   	
                                        symbolIndex++;
                                        j += 5;
                                        foundAlla = true;
                                }
                                if (!foundAlla) {
                                    symbols[symbolIndex] = 0x0063;
                                    symbolIndex++;
                                    j++;
                                }
                            } else if (thisChar == 'M') {
                                boolean foundMetronome = false;
                                if (beatUnit.length() >= j + 4 &&
                                    beatUnit.substring(j,j+4).equals(strings[109])) {
                                    symbols[symbolIndex] = mtf.getSymbol(strings[109]);
                                    if (symbols[symbolIndex] > 0) {
                                        symbolIndex++;
                                        foundMetronome = true;
                                        j += 4;
                                    }
                                }
                                if (!foundMetronome) {
                                    j++;
                                }
                            } else {
                                // Other characters are copied only when the metronome font has a
                                // glyph named by them and dropped otherwise.
                                if (mtf.hasName(thisChar)) {
                                    symbols[symbolIndex] = thisChar;
                                    symbolIndex++;
                                    j++;
                                } else {
                                    j++;
                                }
                              }
                        }
                    }
                }
            }
            if (hasParens) {
                symbols[symbolIndex] = mtf.getSymbol(strings[105]);
                if (symbols[symbolIndex] > 0) symbolIndex++;
            }
            // The int array holds code points, so this String constructor builds the text from the
            // first symbolIndex of them.
            return new String(symbols,0,symbolIndex);
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[110]);
        }
    }

    /**
     * Builds the lookup name for a symbol element, depending on its tag: prefixed child names or
     * texts for dynamics, a prefix plus an attribute for strings[89] and strings[91], the tag
     * itself for some tags, and instrument details for percussion. Unlisted tags and a null
     * element give an empty string.
     */
    private String createSymbolName(final Element parentElement)
    {
        try {
        	
            final StringBuffer nameBuffer = new StringBuffer("");
            if (parentElement == null) return "";
            final String parentElementName = parentElement.getTagName();
            if (parentElementName.equals(strings[4])) {
                nameBuffer.append(strings[88]);
                final NodeList children = parentElement.getChildNodes();

                for (int i = 0, ic = children.getLength(); i < ic; i++) {
                    final Node childNode = children.item(i);
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        final Element child = (Element) childNode;
                        if (child.getTagName().equals(strings[87])) {
                            nameBuffer.append(DomTools.getText(child));
                        } else {
                            nameBuffer.append(child.getTagName());
                        }
                    }
              }
            } else if (parentElementName.equals(strings[89])) {
                nameBuffer.append(strings[93]);
                nameBuffer.append(parentElement.getAttribute(strings[35]));
            } else  if (parentElementName.equals(strings[91])) {
                nameBuffer.append(strings[97]);
                // getAttributeNode separates an absent attribute, which gets strings[98], from a
                // present but empty one, which is appended as is.
                if (parentElement.getAttributeNode(strings[35]) == null) {
                    nameBuffer.append(strings[98]);
                } else {
                    nameBuffer.append(parentElement.getAttribute(strings[35]));
                }
            } else if (parentElementName.equals(strings[86]) ||
                       parentElementName.equals(strings[96])) {
                       nameBuffer.append(parentElementName);
            } else if (parentElementName.equals(strings[5])) {
                nameBuffer.append(strings[5]);
            } else if (parentElementName.equals(strings[13])) {
                // For percussion the first child element decides the name: its tag, a space unless
                // the tag is strings[95], then either manufacturer and code texts for strings[92]
                // or the child's text, and finally attribute strings[99] after a space.
                final Element child = DomTools.getFirstChild(parentElement);
                if (child != null) {
                    final String childName = child.getTagName();
                    nameBuffer.append(childName);
                    if (!childName.equals(strings[95])) {
                        nameBuffer.append(' ');
                    }
                    if (childName.equals(strings[92])) {
                        final Element manufacturerElement = DomTools.getFirstChild(child,strings[94]);
                        final Element codeElement = DomTools.getFirstChild(child,strings[100]);
                        final String manufacturer = DomTools.getText(manufacturerElement);
                        final String code = DomTools.getText(codeElement);
                        nameBuffer.append(manufacturer);
                        nameBuffer.append(' ');
                        nameBuffer.append(code);
                    } else {
                        nameBuffer.append(DomTools.getText(child));
                    }
                    if (child.hasAttribute(strings[99])) {
                        nameBuffer.append(' ');
                        nameBuffer.append(child.getAttribute(strings[99]));
                    }
                }
            }
            return nameBuffer.toString();
        } catch (final Exception e) {
            throw new DoletRuntimeException(e,strings[90]);
        }
    }


    /**
     * Places a text expression on finaleMeasure as a score expression for the part's staff and
     * marks the measure as holding expressions. It returns false at once for an expression with no
     * number.
     */
    private boolean createScoreExpression(final TextExpression textExpression)
    {
        try {
            if (textExpression.getCmper() == 0) {
                return false;
            }

            if (!singleElement) {
                placement = input.getAttribute(strings[78]);
                final Element offsetElement = DomTools.getFirstChild(input,strings[122]);
                offset = 0;
                if (offsetElement != null) {
                    offset = DomTools.getIntText(offsetElement);
                }
                final Element staffElement = DomTools.getFirstChild(input,strings[120]);
                staff = 0;
                if (staffElement != null) {
                    // The XML staff number is one-based, so staff 2 becomes offset 1 from the
                    // part's start slot.
                    staff = DomTools.getIntText(staffElement) - 1;
                }
            }
            final ScoreExpression scoreExpression =
                                  new ScoreExpression(fx,version);
            scoreExpression.setDynumber(textExpression.getCmper());
            scoreExpression.setShapeObject(false);

            if (version.LT(Version.FIN_2K9)) {
                scoreExpression.setListInst(true);
            }
            // The staff is found by adding staff to the part's start slot and passing that to
            // fx.slotToInst. From FIN_2K8 it is stored with setStaffAssign; older versions use
            // setListNum.
            final short inst = fx.slotToInst((short) (part.getStartSlot() + staff));
            if (version.GE(Version.FIN_2K8)) {
                scoreExpression.setStaffAssign(inst);
            } else {
                scoreExpression.setListNum(inst);
            }

            // Playback at the measure position is switched on only when the expression sits 48 or
            // more edus into the measure.
            if (edus >= 48) {
               scoreExpression.setPlaybackAtMeaspos(true);
            }

            final int percent = part.getInstStaffPercent(inst);

            // The vertical offset combines default-y, relative-y and placement, scaled by the
            // staff's size percentage and line count, and is written to VertOff or LineAdd
            // depending on version.
            final short posadd = Position.getFinaleY(hasDefaultY,
                                                           defaultY,
                                                           relativeY,
                                                           placement,
                                                           percent,
                                                           part.getStaffLines(staff));
            // From FIN_2K9 the horizontal position is split into an edu offset from edus, offset
            // and divisions, and an evpu offset used only for relative-x without default-x.
            if (version.GE(Version.FIN_2K9)) {
                scoreExpression.setHorzEduOff(Position.getFinaleHorzEduOff(
                                                edus,
                                                offset,
                                                part.getDivisions()));
                if (hasRelativeX && !hasDefaultX) {
                    scoreExpression.setHorzEvpuOff(Position.getFinaleHorzEvpuOff(0.0,relativeX));
                }
                scoreExpression.setVertOff(posadd);
            } else {
                // Older versions fold both parts into one posadd, set only when relative-x applies
                // or when offset or edus is non-zero.
                if (hasRelativeX && !hasDefaultX) {
                    scoreExpression.setPosadd(Position.getFinalePosadd(
                                              0.0,
                                              relativeX,
                                              edus,
                                              offset,
                                              part.getDivisions()));
                } else if (offset != 0 ||
                           edus > 0) {
                    scoreExpression.setPosadd(Position.getFinalePosadd(
                                              0.0,
                                              0.0,
                                              edus,
                                              offset,
                                              part.getDivisions()));
                 }
                 scoreExpression.setLineadd(posadd);
            }

            final boolean found = scoreExpression.create(finaleMeasure,
                                                         (short) -1);
            // The measure spec is updated only when creation succeeded, so a failed expression
            // leaves the measure's flag unchanged.
            if (found) {
                final MeasureSpec spec = new MeasureSpec(fx,version);
                spec.load(finaleMeasure);
                spec.setDynam(true);
                spec.save();
            }
            return found;
        } catch (final Exception e) {
            throw new DoletRuntimeException(e,strings[121]);
        }
    }

    /**
     * Attaches a text expression to entry with positions converted to evpu. It is used only when
     * an entry is set and the version is below FIN_2K9, and requires a non-zero expression number.
     */
    private boolean createStaffExpression(final TextExpression textExpression)
    {
        try {
            if (textExpression.getCmper() == 0) {
                return false;
            }

            final String placement = singleElement ? this.placement : input.getAttribute(strings[78]);
            final double evpuDefaultX = defaultX * Position.getEvpuFactor();
            final double evpuDefaultY = defaultY * Position.getEvpuFactor();
            final double evpuRelativeX = relativeX * Position.getEvpuFactor();
            final double evpuRelativeY = relativeY * Position.getEvpuFactor();
            final StaffExpression staffExpression = new StaffExpression(fx);
            staffExpression.setDynumber(textExpression.getCmper());
            staffExpression.setTextObject(true);
            if (version.GE(Version.FIN_2K4)) {
                // With default-y the offset is scaled up for reduced staves. For example, dPos 30
                // on a 75 percent staff becomes 40, while 0 or 100 percent leaves it unscaled.
                if (hasDefaultY) {
                    double dPos = evpuDefaultY + evpuRelativeY;
                    final short staffInst = fx.slotToInst((short) (part.getStartSlot() + staff));
                    final int percent = part.getInstStaffPercent(staffInst);
                    if (percent > 0 && percent != 100) {
                        dPos = dPos * 100.0 / percent;
                    }

                    staffExpression.setLineadd((short) Math.round(dPos));
                } else if (placement.equals(strings[76])) {
                    // Without default-y, placement strings[76] starts 24 evpu up and anything else
                    // starts 120 down, with relative-y added to either.
                    staffExpression.setLineadd((short) Math.round(24.0 + evpuRelativeY));
                } else {
                    staffExpression.setLineadd((short) Math.round(-120.0 + evpuRelativeY));
                }
            } else {
                // Before FIN_2K4 only relative-y is used; without it, fixed offsets of 72 or -100
                // stand in depending on placement.
                if (hasRelativeY && placement.equals(strings[77])) {
                    staffExpression.setNoteBelow(true);
                }
                if (hasRelativeY) {
                    staffExpression.setLineadd((short) Math.round(evpuRelativeY));
                } else if (placement.equals(strings[76])) {
                    staffExpression.setLineadd((short) 72);
                } else {
                    staffExpression.setLineadd((short) -100);
                }
            }

            staffExpression.setPosadd((short) Math.round(evpuDefaultX + evpuRelativeX));

            // The staff-expression detail flag on the entry is set only when the expression was
            // created.
            final boolean found = staffExpression.create(entry.getEntnum(),(short) -1);
            if (found) {
                entry.setStaffExprDetail(true);
            }
            return found;
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[79]);
        }
    }

    /**
     * Places the chunk in output. Credits go to the page at default plus relative position. Other
     * chunks become a text expression, reused when toString gives a key the importer already
     * holds, and are then attached to the entry or the measure.
     */
    private boolean  createFinaleText()
    {
        try {
            if (isCredit) {
                // An empty credit chunk creates nothing.
                if (output.length() == 0) return false;
                final PageText pageText = new PageText(fx,version);
                final double newX = defaultX + relativeX;
                final double newY = defaultY + relativeY;
                return pageText.addCredit(output, encoding, newX, newY, justify, halign, valign, page);
            } else {
                // An empty chunk is kept only when it is the first one and a sound was parsed.
                // With outputIndex 1 and useSound true the sound still gets an expression; an
                // empty second chunk returns false.
                if (output.length() == 0 && (outputIndex > 1 || !useSound)) return false;
                boolean found = false;
                final TextExpression textExpression = new TextExpression(fx,version);
                // The key is built from the chunk's current state, so identical chunks share one
                // stored expression, and only newly added ones are put into the importer's map.
                final String key = toString();
                final short cmperExp = (short) importer.getTextExpressions().get(key);
                if (cmperExp > 0) {
                    found = textExpression.load(cmperExp);
                } else {
                    textExpression.setText(output);
                    textExpression.setSizeFont(SizeFont.set(fontSize,fontNumber));
                    textExpression.setEfx(fontEfx);
                    // Only the first chunk carries the sound, so splitting one element into
                    // several chunks does not repeat its playback data.
                    if (outputIndex == 1) {
                        found = textExpression.addDirection(encoding, sound, enclosure, justify,
                                halign, directive, categoryID, importer);
                    } else {
                        found = textExpression.addDirection(encoding, null, enclosure, justify,
                                halign, directive, categoryID, importer);
                    }
                    if (found) {
                        importer.getTextExpressions().put(key,textExpression.getCmper());
                    }
                }

                // The attachment step runs for reused and new expressions alike, placing a
                // separate copy of the shared definition each time.
                if (found) {
                   if (entry != null && version.LT(Version.FIN_2K9)) {
                       found = createStaffExpression(textExpression);
                   } else {
                       found = createScoreExpression(textExpression);
                   }
                }
                return found;            
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[101]);
        }
    }

    /**
     * Runs one full pass over the nodes. The sound is parsed once, the three indices are reset,
     * and each chunk from nextText goes to createFinaleText, whose result is ignored. The pass
     * stops when the nodes run out or nextText returns false.
     */
    private void createAllFinaleText()
    {
        try {
            useSound = false;
            if (sound != null) {
                useSound = sound.parse();
            }

            inputIndex = 0;
            outputIndex = 0;
            thisNodeIndex = 0;
            while (true) {
                if (isDone()) return;
                if (!nextText()) return;
                createFinaleText();
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[85]);
        }
    }


    /**
     * Clears entry, measure, edus and part before the pass; fitting credits, since the expression
     * methods need a part.
     */
    public void createAllText()
    {
        try {
            entry = null;
            finaleMeasure = 0;
            edus = 0;
            part = null;
            createAllFinaleText();
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[116]);
        }
    }

    /**
     * Places expressions at edus within finaleMeasure for part, with no entry, so createFinaleText
     * uses score expressions.
     */
    public void createAllText(final short finaleMeasure, final int edus, final PartFromXml part)
    {
        try {
            entry = null;
            this.finaleMeasure = finaleMeasure;
            this.edus = edus;
            this.part = part;
            createAllFinaleText();
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[84]);
        }
    }

    /**
     * Takes the measure from part and the position from the entry's elldur. Before FIN_2K9 the
     * chunks become staff expressions on this entry.
     */
    public void createAllText(final Entry entry, final PartFromXml part)
    {
        try {
            this.entry = entry;
            finaleMeasure = part.getFinaleMeasure();
            edus = entry.getElldur();
            this.part = part;
            createAllFinaleText();
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[55]);
        }
    }

    /**
     * Key under which createFinaleText stores and finds shared text expressions. It is made of the
     * chunk's text, sound, encoding, enclosure, justify, halign and directive.
     */
    @Override
    public String toString()
    {
        try {
            final StringBuffer buffer = new StringBuffer("");
            buffer.append(strings[63]);
            buffer.append(output);
            buffer.append("");

            // From FIN_2K4 fonts are written into output as carets when carets are on, so the
            // separate font fields are added only for older versions.
            if (version.LT(Version.FIN_2K4)) {
                buffer.append(strings[83]);
                buffer.append(fontNumber);
                buffer.append(strings[64]);
                buffer.append(fontEfx);
                buffer.append(strings[73]);
                buffer.append(fontSize);
            }
            buffer.append(strings[81]);
            if (sound != null) buffer.append(sound.toString());

            buffer.append(strings[74]);
            buffer.append(encoding);

            buffer.append(strings[69]);
            buffer.append(enclosure);
                          
            buffer.append(strings[72]);
            buffer.append(justify);
            buffer.append(strings[75]);
            buffer.append(halign);

            buffer.append(strings[65]);
            buffer.append(directive);
            buffer.append("");
            return buffer.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[82]);
        }
    }

    /**
     * Builds a key in the same field order from a text expression already stored in fx. It reads
     * text and encoding by version, maps its enclosure and alignment back to the strings used by
     * nextText, and takes its directive flag.
     */
    public static String toString(final Pdk fx,
                                  final TextExpression textExpression)
    {
        try {
            final StringBuffer buffer = new StringBuffer("");

            String output = "";
            String encoding = "";
            buffer.append(strings[63]);
            // Before FIN_2K4 the text, font, effects, size and encoding come from the expression
            // itself. Later versions read them through its text block and raw text, leaving output
            // empty when either load fails.
            if (textExpression.getVersion().LT(Version.FIN_2K4)) {
                output = textExpression.getText();
                buffer.append(output);
                buffer.append(strings[70]);
                buffer.append(textExpression.getFont());
                buffer.append(strings[64]);
                buffer.append(textExpression.getEfx());
                buffer.append(strings[73]);
                buffer.append(textExpression.getSize());
                encoding = textExpression.getEncoding();
            } else {
                output = "";
                final TextBlock textBlock = new TextBlock(fx,textExpression.getVersion());
                if (textBlock.load(textExpression.getTextIDKey())) {
                    final RawText rawText = new RawText(fx,textExpression.getVersion(),textBlock.getTextTag());
                    if (rawText.load(textBlock.getTextID())) {
                        output = rawText.getText();
                        encoding = rawText.getEncoding();
                    }
                }
                buffer.append(output);
                buffer.append("");
            }
            buffer.append(strings[66]);
            buffer.append(InputSound.toString(fx,textExpression));

            buffer.append(strings[74]);
            buffer.append(encoding);

            // Enclosure stays strings[42] unless the expression has its own that loads. Two sides
            // maps to strings[16] or strings[62] and one side to strings[52] or strings[67],
            // depending on equal aspect; any other side count gives strings[60].
            String enclosure = strings[42];
            if (textExpression.isNewEnclosure()) {
                final TextExpEnclosure textExpEnclosure = new TextExpEnclosure(fx);
                if (textExpEnclosure.load(textExpression.getCmper())) {
                    final Enclosure fileEnclosure = textExpEnclosure.getEnclosure();
                    if (fileEnclosure.getSides() == 2) {
                        if (fileEnclosure.isEqualAspect()) {
                            enclosure = strings[16];
                        } else {
                            enclosure = strings[62];
                        }
                    } else if (fileEnclosure.getSides() == 1) {
                        if (fileEnclosure.isEqualAspect()) {
                            enclosure = strings[52];
                        } else {
                            enclosure = strings[67];
                        }
                    } else {
                        enclosure = strings[60];
                    }
                }
            }
            buffer.append(strings[69]);
            buffer.append(enclosure);
            String justify = strings[60];
            String halign  = strings[60];
            // From FIN_2K9 the measure alignment alone picks justify and halign. Earlier versions
            // need measure and note alignment to agree, so 1 with 2 keeps strings[60].
            if (textExpression.getVersion().GE(Version.FIN_2K9)) {
            	if (textExpression.getMeasExprAlign() == 0) {
            		justify = strings[71];
            		halign  = strings[71];
            	}
            	if (textExpression.getMeasExprAlign() == 1) {
            		justify = strings[25];
            		halign  = strings[25];
            	}
            	if (textExpression.getMeasExprAlign() == 2) {
            		justify = strings[68];
            		halign  = strings[68];
            	}
            } else {
            	if (textExpression.getMeasExprAlign() == 0 && textExpression.getNoteExprAlign() == 0) {
            		justify = strings[71];
            		halign  = strings[71];
            	}            	
            	if (textExpression.getMeasExprAlign() == 1 && textExpression.getNoteExprAlign() == 1) {
            		justify = strings[25];
            		halign  = strings[25];
            	}
            	if (textExpression.getMeasExprAlign() == 2 && textExpression.getNoteExprAlign() == 2) {
            		justify = strings[68];
            		halign  = strings[68];
            	}
            }
            buffer.append(strings[72]);
            buffer.append(justify);
            buffer.append(strings[75]);
            buffer.append(halign);
            String directive = strings[48];
            if (textExpression.isDirective()) directive = strings[38];
            buffer.append(strings[65]);
            buffer.append(directive);
            buffer.append("");
            return buffer.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[61]);
        }
    }
    
    
    /**
     * Called before unscramble on every table entry; the single-character case is flipped once
     * here and again by the position key in unscramble.
     */
    private static char[] unmask(final String text)
    {
      final char[] chars = text.toCharArray();
      // single-character strings get an extra mask on their only character
      if (chars.length == 1) {
        chars[0] ^= 0x21;
      }
      return chars;
    }
    
    /**
     * Returns an interned string, so equal table entries share one instance.
     */
    private static String unscramble(final char[] chars)
    {
      // each character is masked with a key that repeats every five positions
      for (int i = 0; i < chars.length; i++) {
        final int key;
        // The key depends only on position modulo five, so position 7 gives 7 % 5 = 2 and key 55,
        // the same as position 2.
        switch (i % 5) {
          case 0:
            key = 45;
            break;
          case 1:
            key = 27;
            break;
          case 2:
            key = 55;
            break;
          case 3:
            key = 104;
            break;
          default:
            key = 33;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }    
}
