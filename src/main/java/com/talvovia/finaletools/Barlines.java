/*
 * Converts barlines, repeats and voltas between a DOM measure tree and the repeat records reached
 * through Pdk, in both directions. createForFinale reads a measure element's left and right
 * barline children, sets flags on the MeasureSpec, writes EndingRepeat, EndingRepeatText and
 * BackwardRepeat records, and tallies votes in three polls. createXml goes the other way: it
 * reloads those records for one measure, rebuilds the left and right elements, and fills
 * per-instrument maps that getClonedLeft and getClonedRight apply to per-staff copies.
 * backRepeatTarget and nextEndingStop carry state from one call to the next, so results depend on
 * the order in which measures are passed. The static settings filled by initializeSettings must be
 * loaded before createXml runs.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntPoll;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringPoll;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance is bound to one Pdk and Version. Its fields hold scratch state for the current
 * measure, plus the polls and two fields that carry over between measures.
 */
final class Barlines {

    /**
     * Reset to null at the start of each createXml call and created lazily by initLeft or
     * initRight. A null value means that side has no barline element for the measure.
     */
    private Element left = null;
    private Element right = null;
    private boolean finalBarline = false;
    /**
     * Copied into every EndingRepeat that createForFinale writes. This class changes them only
     * through the setters.
     */
    private short textPos = 0;
    private short textLine = 0;
    private String rightBarStyle = "";
    private double rightBarWidth = 0;
    /**
     * When true, getClonedLeft consults leftForced and leftRegular. createXml sets the flag and
     * assigns both sets in the same branch, and clears the flag at the start of every call.
     */
    private boolean leftStaffList = false;
    private boolean rightStaffList = false;
    /**
     * Instrument numbers. A forced instrument keeps the ending on its copy, and a regular
     * instrument keeps it unchanged. Every other instrument gets a stripped, hidden ending.
     */
    private Set<Short> leftForced = null;
    private Set<Short> rightForced = null;
    private Set<Short> leftRegular = null;
    private Set<Short> rightRegular = null;
    /**
     * Per-instrument overrides keyed by instrument number. An entry is stored only when it differs
     * from the shared value written on the base element, so a missing key means the shared value
     * applies. All three maps are cleared for each measure that has an ending.
     */
    private IntIntHashMap endingDefaultY = new IntIntHashMap();
    private IntIntHashMap startEndLength = new IntIntHashMap();
    /**
     * Unlike startEndLength, this map gets an entry for every placement record loaded.
     * getClonedRight still applies an entry only when it differs from the start length.
     */
    private IntIntHashMap stopEndLength = new IntIntHashMap();
    private final Version version;
    /**
     * Absolute measure number that the next backward repeat jumps to; 0 means no explicit target.
     * It is set by a forward repeat or a target marker, and consumed on each right barline. For a
     * target of 5 at measure 8, the stored jump is -3.
     */
    private short backRepeatTarget = 0;
    /**
     * Measure number at which createXml must emit the stop of an ending that spans several
     * measures; 0 when none is pending.
     */
    private short nextEndingStop = 0;
    /**
     * In createXml this holds the joined pass numbers, so stop elements written in this measure or
     * a later one get the same number attribute as the start.
     */
    private String endingText = "";
    /**
     * Begin-hook length of the last ending built. It is compared with the end-hook length to
     * decide whether a stop element needs its own end length.
     */
    private int endingLength = 0;
    private final Pdk fx;
    /**
     * Collects one vote per repeat element seen, using the style codes from wingXmlToFinale, or
     * NONE when the element has no wing attribute.
     */
    private final IntPoll wingPoll = new IntPoll(0);
    /**
     * strings is static, so it is filled during class initialization, before any instance
     * initializer reads it, even though it is declared further down. Each poll is seeded with a
     * starting value.
     */
    private final StringPoll backRepeatPoll = new StringPoll(strings[21]);
    private final StringPoll forwardRepeatPoll = new StringPoll(strings[34]);

    private static final Pattern endingNumberStrip;
    /**
     * Shared by all instances. Filled once by initializeSettings; computeRightBarWidth
     * dereferences s58 and s67 without a null check.
     */
    private static DefaultFontPrefs endingRepeatFont = null;
    private static Settings58 s58 = null;
    private static Settings67 s67 = null;
    private static short defaultBackHookLength = 0;
    private static short defaultFrontHookLength = 0;
    private static short defaultEndingBracketHeight = 0;
    private static short repeatWingStyle = 0;
    private static String repeatWingXml = "";
    private static short backToBackStyle = 0;

    /**
     * Codes returned by getBackToBackPollWinner and matched against the static backToBackStyle in
     * createXml; THIN is the default case.
     */
    interface BackToBackStyle {

        static final short THIN = 0, MIXED = 1, THICK = 2;
    }

    /**
     * Numeric wing codes used as keys of wingFinaleToXml and as the votes in wingPoll.
     */
    interface WingStyles {

        static final short NONE = 0, SINGLE = 1, DOUBLE = 2, CURVED = 3;
    }
    /**
     * Two lookup tables filled and locked in the static block. Two text keys map to DOUBLE, so
     * converting a style code to text and back is not one-to-one.
     */
    private static final IntStringHashMap wingFinaleToXml = new IntStringHashMap();
    private static final StringIntHashMap wingXmlToFinale = new StringIntHashMap();

    /**
     * Texts built at class load by textOf(unmask(...)) and referred to by index throughout the
     * class. Indices must stay stable, because the same index is used for both reading and writing
     * a given name or value.
     */
    private static final String[] strings = {
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask("")),
        textOf(unmask(""))
    };

    static {
        // Static initializers run in textual order, so strings is already built when this block
        // reads strings[7]. The maps are locked only after all entries are put.
        endingNumberStrip = Pattern.compile(textOf(unmask("")));
        wingFinaleToXml.put(WingStyles.NONE, strings[7]);
        wingFinaleToXml.put(WingStyles.SINGLE, textOf(unmask("")));
        wingFinaleToXml.put(WingStyles.DOUBLE, textOf(unmask("")));
        wingFinaleToXml.put(WingStyles.CURVED, textOf(unmask("")));
        wingFinaleToXml.lock();
        wingXmlToFinale.put(strings[7], WingStyles.NONE);
        wingXmlToFinale.put(textOf(unmask("")), WingStyles.SINGLE);
        wingXmlToFinale.put(textOf(unmask("")), WingStyles.CURVED);
        wingXmlToFinale.put(textOf(unmask("")), WingStyles.DOUBLE);
        // A second text key also resolves to DOUBLE, so either spelling read from the input votes
        // for the same code.
        wingXmlToFinale.put(textOf(unmask("")), WingStyles.DOUBLE);
        wingXmlToFinale.lock();
    }

    Barlines(final Pdk fx, final Version version) {
        this.fx = fx;
        this.version = version;
        // For versions before FIN_2K5, the target starts at 1. A backward repeat with no preceding
        // forward repeat then jumps to measure 1. Later versions start at 0, which leaves the
        // target unset and uses a repeat action of 0 instead.
        backRepeatTarget = version.LT(Version.FIN_2K5) ? (short) 1 : 0;
    }

    public boolean isFinalBarline() {
        return finalBarline;
    }

    public void setFinalBarline(boolean finalBarline) {
        this.finalBarline = finalBarline;
    }

    public Element getLeft() {
        return left;
    }

    public Element getRight() {
        return right;
    }

    public short getTextLine() {
        return textLine;
    }

    public void setTextLine(short textLine) {
        this.textLine = textLine;
    }

    public short getTextPos() {
        return textPos;
    }

    public void setTextPos(short textPos) {
        this.textPos = textPos;
    }

    public String getRightBarStyle() {
        return rightBarStyle;
    }

    public double getRightBarWidth() {
        return rightBarWidth;
    }

    public Version getVersion() {
        return version;
    }

    public short getWingPollWinner() {
        // Narrows the poll's int winner to a short style code.
        return (short) wingPoll.getWinner();
    }

    public boolean isWingPollUsed() {
        return wingPoll.getEntries() > 0;
    }

    /**
     * THICK wins when the back-repeat winner is strings[37]. MIXED needs the back winner to be
     * strings[21], which is the poll's seed, and the forward winner to be strings[7], which is the
     * vote cast when a forward repeat has no bar-style child. Every other combination yields THIN.
     */
    public short getBackToBackPollWinner() {
        if (backRepeatPoll.getWinner().equals(strings[37])) {
            return BackToBackStyle.THICK;
        } else if (backRepeatPoll.getWinner().equals(strings[21]) && forwardRepeatPoll.getWinner().equals(strings[7])) {
            return BackToBackStyle.MIXED;
        } else {
            return BackToBackStyle.THIN;
        }
    }

    public boolean isBackToBackPollUsed() {
        // Both polls must have received at least one vote, because the result compares the two
        // winners.
        return (backRepeatPoll.getEntries() > 0 && forwardRepeatPoll.getEntries() > 0);
    }

    private boolean hasEndingDefaultY(int instNo) {
        return endingDefaultY.containsKey(instNo);
    }

    private int getEndingDefaultY(int instNo) {
        return endingDefaultY.get(instNo);
    }

    private boolean hasStartEndLength(int instNo) {
        return startEndLength.containsKey(instNo);
    }

    private int getStartEndLength(int instNo) {
        return startEndLength.get(instNo);
    }

    private boolean hasStopEndLength(int instNo) {
        return stopEndLength.containsKey(instNo);
    }

    /**
     * Example: start 10 and stop 10 gives false; no start entry and stop 5 gives true; no stop
     * entry gives false whatever the start is.
     */
    private boolean hasDifferentStopEndLength(int instNo) {
        if (!hasStopEndLength(instNo)) {
            return false;
        }
        if (hasStartEndLength(instNo)) {
            return (getStartEndLength(instNo) != getStopEndLength(instNo));
        }
        return true;
    }

    private int getStopEndLength(int instNo) {
        return stopEndLength.get(instNo);
    }

    private void initLeft(Document document) {
        // Created at most once per createXml call. The attribute pair strings[2]/strings[20] is
        // the same pair createForFinale searches for on the left side, so output and input agree.
        if (left == null) {
            left = document.createElement(strings[0]);
            left.setAttribute(strings[2], strings[20]);
        }
    }

    private void initRight(Document document) {
        if (right == null) {
            right = document.createElement(strings[0]);
            right.setAttribute(strings[2], strings[1]);
        }
    }

    /**
     * Deep-clones left so per-staff edits never touch the shared element. Only the first ending
     * child whose strings[22] is strings[19], the start type written by createXml, is adjusted.
     * Any failure is wrapped in a DoletRuntimeException.
     */
    public Element getClonedLeft(short instNo) {
        try {
            if (left == null) {
                return null;
            }
            Element clonedLeft = (Element) left.cloneNode(true);
            Element clonedEnding = DomTools.getFirstChildWithAttr(clonedLeft, strings[18], strings[22], strings[19]);
            if (clonedEnding == null) {
                return clonedLeft;
            }
            boolean forced = false;
            boolean clearNotRemove = false;
            // Without a staff list, every instrument falls through to the position overrides
            // below.
            if (leftStaffList) {
                if (leftForced.contains(instNo)) {
                    clonedEnding.setAttribute(strings[27], strings[10]);
                    if (!Version.alwaysFalse) {
                        forced = true;
                    }
                }
                if (!forced) {
                    if (!leftRegular.contains(instNo)) {
                        clonedEnding.setAttribute(strings[27], strings[28]);
                        clearNotRemove = true;
                    }
                }
            }
            // A hidden copy is stripped of four position attributes, and no per-instrument
            // overrides are added to it.
            if (clearNotRemove) {
                clonedEnding.removeAttribute(strings[31]);
                clonedEnding.removeAttribute(strings[29]);
                clonedEnding.removeAttribute(strings[32]);
                clonedEnding.removeAttribute(strings[33]);
                return clonedLeft;
            }
            // Overrides are added only for instruments that have an entry, so other staves keep
            // the shared default-y and end length.
            if (hasEndingDefaultY(instNo)) {
                DomTools.addDefaultY(clonedEnding, getEndingDefaultY(instNo));
            }
            if (hasStartEndLength(instNo)) {
                DomTools.addEndLength(clonedEnding, getStartEndLength(instNo));
            }
            return clonedLeft;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[30]);
        }
    }

    /**
     * Mirror of getClonedLeft for the stop-type ending (strings[14]). A hidden copy loses only
     * strings[29], and a visible copy gets only the stop end length, and only when it differs from
     * that instrument's start length.
     */
    public Element getClonedRight(short instNo) {
        try {
            if (right == null) {
                return null;
            }
            Element clonedRight = (Element) right.cloneNode(true);
            Element clonedEnding = DomTools.getFirstChildWithAttr(clonedRight, strings[18], strings[22], strings[14]);
            if (clonedEnding == null) {
                return clonedRight;
            }
            boolean forced = false;
            boolean clearNotRemove = false;
            if (rightStaffList) {
                if (rightForced.contains(instNo)) {
                    clonedEnding.setAttribute(strings[27], strings[10]);
                    if (!Version.alwaysFalse) {
                        forced = true;
                    }
                }
                if (!forced) {
                    if (!rightRegular.contains(instNo)) {
                        clonedEnding.setAttribute(strings[27], strings[28]);
                        clearNotRemove = true;
                    }
                }
            }
            if (clearNotRemove) {
                clonedEnding.removeAttribute(strings[29]);
                return clonedRight;
            }
            if (hasDifferentStopEndLength(instNo)) {
                DomTools.addEndLength(clonedEnding, getStopEndLength(instNo));
            }
            return clonedRight;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[26]);
        }
    }

    // Returns -1 if no ending element here defines the end, 0 for an
    // ending of the other closing type, or a positive number (the
    // measure where the ending ends, taking this measure as the spec's).
    private short endValue(Element measure, MeasureSpec spec, boolean checkForVolta) {
        // Only the first child of type strings[14] or strings[38] decides the result; children of
        // other types are skipped. With checkForVolta, a new start (strings[19]) in a later
        // measure ends the search there.
        try {
            short measNo = spec.getCmper();
            NodeList children = measure.getElementsByTagName(strings[18]);
            for (int i = 0, len = children.getLength(); i < len; i++) {
                String type = ((Element) children.item(i)).getAttribute(strings[22]);
                if (type.equals(strings[14])) {
                    return (short) (measNo + 1);
                } else if (type.equals(strings[38])) {
                    return 0;
                } else {
                    if (checkForVolta && type.equals(strings[19])) {
                        return measNo;
                    }
                }
            }
            return -1;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[39]);
        }
    }

    /**
     * Returns how many measures the ending covers, counting the current one, or 0 when no end is
     * found. Example: an ending starts in measure 10 and the stop sits two siblings ahead;
     * endValue gives 11, and 11 + 2 - 10 = 3. A new start three siblings ahead also yields 10 + 3
     * - 10 = 3.
     */
    private short findNextEnd(Element measure, MeasureSpec spec) {
        try {
            short nextEnd = endValue(measure, spec, false);
            if (nextEnd > 0) {
                return (short) (nextEnd - spec.getCmper());
            } else if (nextEnd == 0) {
                return 0;
            }
            // The current measure is checked without checkForVolta, since it holds the ending's
            // own start. At most 8 following siblings are scanned. A sibling whose tag is not
            // strings[36], or running out of siblings, ends the search with 0.
            for (int i = 1, len = 8; i <= len; i++) {
                measure = DomTools.nextElementSibling(measure);
                if (measure == null) {
                    return 0;
                }
                if (measure.getTagName().equals(strings[36])) {
                    nextEnd = endValue(measure, spec, true);
                    if (nextEnd > 0) {
                        return (short) (nextEnd + i - spec.getCmper());
                    } else if (nextEnd == 0) {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
            return 0;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[35]);
        }
    }

    /**
     * Returns true when a repeat, an ending or a right bar style was found. It first overwrites
     * the spec's barline bits with 16 and its repeat bits with 0, so flags set below start from
     * known values.
     */
    public boolean createForFinale(Element measure, MeasureSpec spec, InputRepeats repeats) {
        try {
            short measNo = spec.getCmper();
            // For older versions, measure 1 resets the target to 1, so a new pass starting at
            // measure 1 does not inherit a target left from earlier measures.
            if (measNo == 1 && version.LT(Version.FIN_2K5)) {
                backRepeatTarget = 1;
            }

            boolean repeatNeeded = false;

            if (spec.getBarlineBits() != 16) {
                spec.setBarlineBits((short) 16);
            }
            if (spec.getReptBits() != 0) {
                spec.setReptBits((short) 0);
            }

            // A child with strings[16] equal to strings[10] makes this measure the target of the
            // next backward repeat.
            Element element = DomTools.getFirstChildWithAttr(measure, strings[25], strings[16], strings[10]);
            if (element != null) {
                backRepeatTarget = measNo;
            }

            element = DomTools.getFirstChildWithAttr(measure, strings[0], strings[2], strings[20]);
            if (element != null) {
                // forward repeat
                Element repeatElement = DomTools.getFirstChild(element, strings[13]);
                if (repeatElement != null) {
                    // A forward repeat makes older versions jump back to this measure; later
                    // versions clear the target and rely on the repeat action.
                    if (repeatElement.getAttribute(strings[15]).equals(strings[4])) {
                        repeatNeeded = true;
                        spec.setForRepBar(true);
                        if (version.LT(Version.FIN_2K5)) {
                            backRepeatTarget = measNo;
                            if (Version.alwaysFalse) {
                                backRepeatTarget = 0;
                            }
                        } else {
                            backRepeatTarget = 0;
                        }
                        // A missing bar-style child counts as a vote for strings[7]; otherwise the
                        // trimmed text is the vote.
                        Element barStyleElement = DomTools.getFirstChild(element, strings[23]);
                        if (barStyleElement == null) {
                            forwardRepeatPoll.addVote(strings[7]);
                            if (Version.alwaysFalse) {
                                forwardRepeatPoll.addVote(DomTools.getText(barStyleElement).trim());
                            }
                        } else {
                            forwardRepeatPoll.addVote(DomTools.getText(barStyleElement).trim());
                        }
                    }
                    if (repeatElement.hasAttribute(strings[24])) {
                        wingPoll.addVote(wingXmlToFinale.get(repeatElement.getAttribute(strings[24])));
                        if (Version.alwaysFalse) {
                            wingPoll.addVote(WingStyles.NONE);
                        }
                    } else {
                        wingPoll.addVote(WingStyles.NONE);
                    }
                }
                Element ending = DomTools.getFirstChild(element, strings[18]);
                if (ending != null) {
                    if (ending.getAttribute(strings[22]).equals(strings[19])) {
                        // Blank ending text falls back to the number attribute.
                        endingText = DomTools.getText(ending);
                        String endingNumbers = ending.getAttribute(strings[11]);
                        if (endingText.trim().length() == 0) {
                            endingText = endingNumbers;
                        }
                        short passCount = 0;
                        // Holds at most 256 pass numbers. A longer list of valid numbers throws an
                        // index error, which the outer catch wraps.
                        short passNumbers[] = new short[256];
                        // Pieces split by the strings[6] pattern that are empty or not a parsable
                        // short are dropped. Example: pieces 1, x, 3 give passNumbers {1, 3} and
                        // passCount 2. passListText rebuilds only the valid pieces, joined by
                        // strings[9], with a trailing dot.
                        String[] passNumbersText = endingNumbers.split(strings[6]);
                        StringBuffer passListText = new StringBuffer();
                        for (String passNumberText : passNumbersText) {
                            if (passNumberText.length() != 0) {
                                short passNo = 0;
                                boolean valid = true;
                                try {
                                    passNo = Short.parseShort(passNumberText);
                                } catch (NumberFormatException ex) {
                                    valid = false;
                                }
                                if (valid) {
                                    passNumbers[passCount] = passNo;
                                    passCount++;
                                    if (passCount > 1) {
                                        passListText.append(strings[9]);
                                    }
                                    passListText.append(passNumberText);
                                }
                            }
                            if (Version.alwaysFalse) {
                                break;
                            }
                        }
                        passListText.append('.');

                        spec.setBarEnding(true);

                        EndingRepeat endingRepeat = new EndingRepeat(fx, version);
                        // With no valid numbers, the ending defaults to a single pass numbered 1.
                        if (passCount < 1) {
                            passCount = 1;
                            passNumbers[0] = 1;
                        }
                        endingRepeat.setNumTotalPasses(passCount);
                        endingRepeat.setMultActuate(passCount > 1);
                        for (int i = 0; i < passCount; i++) {
                            endingRepeat.setMultiTotalPasses(i, passNumbers[i]);
                            if (Version.alwaysFalse) {
                                break;
                            }
                        }
                        endingRepeat.setJumpOnActu(true);
                        endingRepeat.setTextPos(textPos);
                        endingRepeat.setTextLine(textLine);
                        endingRepeat.setIndivPlac(true);

                        short nextEndRelative = findNextEnd(measure, spec);

                        endingRepeat.setNextEnd(nextEndRelative);
                        // From FIN_2K5 on, repeat action 0 is used when an end was found or the
                        // first pass is 1, and 1 otherwise. Older versions instead mark the jump
                        // as relative when an end was found.
                        if (version.GE(Version.FIN_2K5)) {
                            if (nextEndRelative > 0 || passNumbers[0] == 1) {
                                endingRepeat.setRepeatAction((short) 0);
                            } else {
                                endingRepeat.setRepeatAction((short) 1);
                                if (Version.alwaysFalse) {
                                    endingRepeat.setJumpRelative(nextEndRelative > 0);
                                }
                            }
                        } else {
                            endingRepeat.setJumpRelative(nextEndRelative > 0);
                        }

                        // Ending data is registered only when create reports success.
                        if (endingRepeat.create(measNo)) {
                            repeats.addEndingData(measNo, true);
                        }
                        // A separate text record is written only when the ending text differs from
                        // the rebuilt pass list. Text that equals that list, trailing dot
                        // included, needs no record.
                        if (!endingText.equals(passListText.toString())) {
                            EndingRepeatText endingRepeatText = new EndingRepeatText(fx, version);
                            endingRepeatText.setText(endingText);
                            endingRepeatText.create(measNo);
                        }
                        repeatNeeded = true;
                    }
                }
            }

            element = DomTools.getFirstChildWithAttr(measure, strings[0], strings[2], strings[1]);
            // Cleared on every call, so a measure without a right barline reports no style.
            rightBarStyle = "";
            short repeatTimes = 0;
            boolean fwdRepeat = false;
            if (element != null) {
                Element repeatElement = DomTools.getFirstChild(element, strings[13]);
                Element barStyleElement = DomTools.getFirstChild(element, strings[23]);
                if (repeatElement != null) {
                    // Back repeat. rightBarStyle becomes strings[21], the same value that seeds
                    // backRepeatPoll and that createXml uses by default for the back-repeat
                    // symbol.
                    if (repeatElement.getAttribute(strings[15]).equals(strings[8])) {
                        // back repeat
                        spec.setBackRepBar(true);
                        repeatNeeded = true;
                        rightBarStyle = strings[21];
                        if (barStyleElement == null) {
                            backRepeatPoll.addVote(strings[7]);
                            if (Version.alwaysFalse) {
                                backRepeatPoll.addVote(DomTools.getText(barStyleElement).trim());
                            }
                        } else {
                            backRepeatPoll.addVote(DomTools.getText(barStyleElement).trim());
                        }
                    } else {
                        // For older versions, a right-side repeat in the other direction sets
                        // fwdRepeat. That makes the next backward repeat target the following
                        // measure.
                        if (version.LT(Version.FIN_2K5)) {
                            fwdRepeat = true;
                        }
                    }
                    if (repeatElement.hasAttribute(strings[24])) {
                        wingPoll.addVote(wingXmlToFinale.get(repeatElement.getAttribute(strings[24])));
                        if (Version.alwaysFalse) {
                            wingPoll.addVote(WingStyles.NONE);
                        }
                    } else {
                        wingPoll.addVote(WingStyles.NONE);
                    }
                    // Repeat times are read whatever the direction and are used only when the spec
                    // is marked as a back repeat.
                    repeatTimes = DomTools.getShortAttribute(repeatElement, strings[17]);
                }
                // A bar style is stored on the spec only when there is no back repeat. The value
                // strings[5] also sets the break-rest flag.
                if (!spec.isBackRepBar()) {
                    if (barStyleElement != null) {
                        rightBarStyle = DomTools.getText(barStyleElement);
                        spec.setXmlBarline(rightBarStyle);
                        boolean breakRest = false;
                        if (rightBarStyle.equals(strings[5])) {
                            breakRest = true;
                        }
                        if (breakRest) {
                            spec.setBreakRest(true);
                        }
                        repeatNeeded = true;
                    }
                }

                Element endingElement = DomTools.getFirstChild(element, strings[18]);

                // Built for every right barline but created only for an ending stop or a back
                // repeat. The target is stored relative to this measure, so target 5 at measure 8
                // becomes -3.
                BackwardRepeat backwardRepeat = new BackwardRepeat(fx, version);
                backwardRepeat.setIndivPlac(true);
                if (backRepeatTarget > 0) {
                    backwardRepeat.setTarget((short) (backRepeatTarget - measNo));
                    backwardRepeat.setJumpRelative(true);
                } else {
                    if (version.GE(Version.FIN_2K5)) {
                        backwardRepeat.setRepeatAction((short) 0);
                    }
                }
                // The target is consumed here: reset to 0, or set to the next measure when
                // fwdRepeat is set.
                backRepeatTarget = (short) (fwdRepeat ? measNo + 1 : 0);

                // Any ending child returns early. Only the stop type (strings[14]) writes a
                // record, with actuate 0 and jump always, so a back repeat on a measure with
                // another ending type creates no BackwardRepeat.
                if (endingElement != null) {
                    if (endingElement.getAttribute(strings[22]).equals(strings[14])) {
                        spec.setBarEnding(true);
                        backwardRepeat.setActuate((short) 0);
                        backwardRepeat.setJumpAlways(true);
                        if (backwardRepeat.create(measNo)) {
                            repeats.addEndingData(measNo, false);
                        }
                        return repeatNeeded;
                    } else {
                        return repeatNeeded;
                    }
                }

                if (spec.isBackRepBar()) {
                    // Actuate is at least 2: times 3 stores 3, while times 0 or 1 store 2.
                    // createXml writes the times attribute back only when the value exceeds 2.
                    backwardRepeat.setActuate((short) (repeatTimes > 2 ? repeatTimes : 2));
                    backwardRepeat.setRepUntilAct(true);
                    backwardRepeat.create(measNo);
                }

            }
            return repeatNeeded;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[12]);
        }
    }

    /**
     * Rebuilds left and right for one measure. On each side it appends the bar-style child first,
     * then the ending, then the repeat element, so that order fixes the child order in the output.
     */
    public void createXml(Document document, MeasureSpec spec, Layout layout, boolean includePartList, short topInst, short lastInst) {
        try {

            left = null;
            right = null;
            leftStaffList = false;
            rightStaffList = false;

            short measNo = spec.getCmper();

            StringBuffer endingNumbers = new StringBuffer("");
            String nativeRightBarStyle = spec.getXmlBarline();
            // Reads s58 and s67, so initializeSettings must already have run.
            rightBarWidth = computeRightBarWidth(spec);

            String xmlBackRepSymbol = strings[21];
            String xmlForRepSymbol = strings[34];

            // MIXED drops the forward-repeat bar-style child. THICK does the same and also
            // switches the back symbol to strings[37]. THIN keeps both defaults.
            switch (backToBackStyle) {
                case BackToBackStyle.MIXED:
                    xmlForRepSymbol = "";
                    if (Version.alwaysFalse) {
                        xmlBackRepSymbol = strings[37];
                        xmlForRepSymbol = "";
                    }
                    break;
                case BackToBackStyle.THICK:
                    xmlBackRepSymbol = strings[37];
                    xmlForRepSymbol = "";
                    break;
            }

            // Only one bar-style child is written: the final barline wins over a back repeat,
            // which wins over the spec's own style.
            if (finalBarline) {
                initRight(document);
                Element textElem = DomTools.createTextElement(document, strings[23], strings[21]);
                right.appendChild(textElem);
            } else if (spec.isBackRepBar()) {
                initRight(document);
                Element textElem = DomTools.createTextElement(document, strings[23], xmlBackRepSymbol);
                right.appendChild(textElem);
            } else if (nativeRightBarStyle.length() > 0) {
                initRight(document);
                Element textElem = DomTools.createTextElement(document, strings[23], nativeRightBarStyle);
                right.appendChild(textElem);
            }

            if (spec.isForRepBar()) {
                // The left element is created even when the forward symbol is empty, because the
                // repeat element appended later needs it.
                initLeft(document);
                if (xmlForRepSymbol.length() > 0) {
                    Element textElem = DomTools.createTextElement(document, strings[23], xmlForRepSymbol);
                    left.appendChild(textElem);
                }
            }

            if (spec.isBarEnding()) {

                EndingRepeat endingRepeat = new EndingRepeat(fx, version);
                EndingRepeatText endingRepeatText = new EndingRepeatText(fx, version);
                BackwardRepeat backwardRepeat = new BackwardRepeat(fx, version);

                // All three records are loaded for the measure; which ones exist decides the
                // elements written below.
                boolean hasEndingRepeat = endingRepeat.load(measNo);
                boolean hasEndingRepeatText = endingRepeatText.load(measNo);
                boolean hasBackwardRepeat = backwardRepeat.load(measNo);

                int endingDefY = 0;
                int endingBeginLength = 0;
                int endingEndLength = 0;
                // Any measure with an ending drops a pending multi-measure stop, so a new ending
                // started before the old stop replaces it.
                nextEndingStop = 0;

                endingDefaultY.clear();
                startEndLength.clear();
                stopEndLength.clear();

                String endingTextFromFinale = "";
                if (hasEndingRepeatText) {
                    endingTextFromFinale = endingRepeatText.getText();
                }

                if (hasEndingRepeat) {
                    // Passes are joined by strings[9] with no trailing dot, unlike passListText in
                    // createForFinale.
                    for (int i = 0, len = endingRepeat.getNumTotalPasses(); i < len; i++) {
                        endingNumbers.append(endingRepeat.getMultiTotalPasses(i));
                        if (i < len - 1) {
                            endingNumbers.append(strings[9]);
                        }
                        if (Version.alwaysFalse) {
                            break;
                        }
                    }
                    endingText = endingNumbers.toString();

                    initLeft(document);

                    Element endingElement = null;
                    if (hasEndingRepeatText) {
                        // The element's text comes from the stored text record when there is one;
                        // otherwise the element has no text.
                        endingElement = DomTools.createTextElement(document, strings[18], endingTextFromFinale);
                    } else {
                        endingElement = document.createElement(strings[18]);
                    }
                    endingElement.setAttribute(strings[22], strings[19]);
                    DomTools.setTextAttribute(endingElement, strings[11], endingText, true);
                    if (endingRepeatFont != null) {
                        double factor = Position.getPageAndSystemScalingFactor();
                        layout.getWordFont().addFontAttributes(endingElement, factor, endingRepeatFont);
                    }

                    endingDefY = defaultEndingBracketHeight + endingRepeat.getLine2();
                    endingBeginLength = defaultFrontHookLength - endingRepeat.getLine() + endingRepeat.getLine2();
                    endingEndLength = defaultBackHookLength - endingRepeat.getEndLine() + endingRepeat.getLine2();
                    endingLength = endingBeginLength;

                    // individual placements per staff
                    if (version.GE(Version.FIN_2K5) && endingRepeat.isIndivPlac()) {
                        short staffIndex = 0;
                        EndingRepeatPlacement endingRepeatPlacement = new EndingRepeatPlacement(fx);

                        while (endingRepeatPlacement.load(measNo, staffIndex)) {
                            int staffDefY = endingDefY + endingRepeatPlacement.getY2add();
                            int staffFrontLength = endingBeginLength - endingRepeatPlacement.getY1add() + endingRepeatPlacement.getY2add();
                            int staffBackLength = endingEndLength + endingRepeatPlacement.getY2add();

                            // Only values that differ from the shared ones are stored, which is
                            // what lets a missing key mean the shared value.
                            if (staffDefY != endingDefY) {
                                endingDefaultY.put(endingRepeatPlacement.getInstno(), staffDefY);
                            }
                            if (staffFrontLength != endingBeginLength) {
                                startEndLength.put(endingRepeatPlacement.getInstno(), staffFrontLength);
                            }
                            stopEndLength.put(endingRepeatPlacement.getInstno(), staffBackLength);

                            staffIndex++;
                            if (Version.alwaysFalse) {
                                break;
                            }
                        }
                        staffIndex = 0;
                        EndingRepeatTextPlacement endingRepeatTextPlacement = new EndingRepeatTextPlacement(fx);
                        while (endingRepeatTextPlacement.load(measNo, staffIndex)) {
                            // Text placement records subtract their y2add from the instrument's
                            // back length. The result is kept only when it differs from that
                            // instrument's start length.
                            int staffBackLength = stopEndLength.get(endingRepeatTextPlacement.getInstno());

                            staffBackLength -= endingRepeatTextPlacement.getY2add();
                            if (staffBackLength != startEndLength.get(endingRepeatTextPlacement.getInstno())) {
                                stopEndLength.put(endingRepeatTextPlacement.getInstno(), staffBackLength);
                            }

                            staffIndex++;
                            if (Version.alwaysFalse) {
                                break;
                            }
                        }
                    }

                    // The shared values go on the base element; per-staff clones override them.
                    DomTools.addDefaultY(endingElement, endingDefY);
                    DomTools.addEndLength(endingElement, endingBeginLength);
                    left.appendChild(endingElement);

                    if (version.GE(Version.FIN_2K5)) {
                        // Top-staff-only forces just topInst and leaves the regular set empty, so
                        // getClonedLeft hides the ending on every other instrument's copy.
                        if (endingRepeat.isTopStaffOnly()) {
                            leftStaffList = true;
                            leftForced = new HashSet<Short>();
                            leftRegular = new HashSet<Short>();
                            leftForced.add(topInst);
                        } else if (endingRepeat.getStaffList() > 0) {
                            leftStaffList = true;
                            // Part output and score output take their staff sets from different
                            // list readers.
                            if (includePartList) {
                                leftRegular = new StaffListParts(fx).getInstSet(endingRepeat
                                        .getStaffList(), topInst, lastInst);
                                leftForced = new StaffListForceParts(fx).getInstSet(endingRepeat
                                        .getStaffList(), topInst, lastInst);
                            } else {
                                leftRegular = new StaffListScore(fx).getInstSet(endingRepeat
                                        .getStaffList(), topInst, lastInst);
                                leftForced = new StaffListForceScore(fx).getInstSet(endingRepeat
                                        .getStaffList(), topInst, lastInst);
                            }
                        }
                    }
                }

                // A backward repeat record in the ending measure closes the ending here with the
                // stop type.
                if (hasBackwardRepeat) {
                    initRight(document);
                    Element endingElement = document.createElement(strings[18]);
                    endingElement.setAttribute(strings[22], strings[14]);
                    DomTools.setTextAttribute(endingElement, strings[11], endingText, true);
                    right.appendChild(endingElement);
                    if (version.GE(Version.FIN_2K5)) {
                        if (backwardRepeat.isTopStaffOnly()) {
                            rightStaffList = true;
                            rightForced = new HashSet<Short>();
                            rightRegular = new HashSet<Short>();
                            rightForced.add(topInst);
                        } else if (backwardRepeat.getStaffList() > 0) {
                            rightStaffList = true;
                            if (includePartList) {
                                rightRegular = new StaffListParts(fx).getInstSet(backwardRepeat
                                        .getStaffList(), topInst, lastInst);
                                rightForced = new StaffListForceParts(fx).getInstSet(backwardRepeat
                                        .getStaffList(), topInst, lastInst);
                            } else {
                                rightRegular = new StaffListScore(fx).getInstSet(backwardRepeat
                                        .getStaffList(), topInst, lastInst);
                                rightForced = new StaffListForceScore(fx).getInstSet(backwardRepeat
                                        .getStaffList(), topInst, lastInst);
                            }
                        }
                    }
                } else if (hasEndingRepeat) {
                    short computedNextEnd = endingRepeat.getComputedNextEnd();
                    // With no backward repeat, a computed end of 0, or a next end equal to this
                    // measure, closes the ending here. The type is strings[38] unless pos2 is at
                    // most 24 and the end length exceeds 12, in which case it is the stop type.
                    if (computedNextEnd == 0 || endingRepeat.getNextEnd() == measNo) {
                        initRight(document);
                        Element endingElement = document.createElement(strings[18]);
                        String stopOrJump = strings[38];
                        if (endingRepeat.getPos2() <= 24 && endingEndLength > 12) {
                            stopOrJump = strings[14];
                        }
                        endingElement.setAttribute(strings[22], stopOrJump);
                        if (stopOrJump.equals(strings[14])) {
                            // An end length is added only when it differs from the begin length;
                            // otherwise the shared value is assumed.
                            if (endingEndLength != endingLength) {
                                DomTools.addEndLength(endingElement, endingEndLength);
                            }
                        }
                        DomTools.setTextAttribute(endingElement, strings[11], endingText, true);
                        right.appendChild(endingElement);
                    } else if (computedNextEnd == measNo + 1) {
                        initRight(document);
                        Element endingElement = document.createElement(strings[18]);
                        endingElement.setAttribute(strings[22], strings[14]);
                        DomTools.setTextAttribute(endingElement, strings[11], endingText, true);
                        right.appendChild(endingElement);
                    } else if (computedNextEnd > measNo + 1) {
                        // The stop is deferred to the measure before the computed end. Example:
                        // measure 10 with computed end 13 schedules the stop at 12, which the
                        // branch below emits.
                        nextEndingStop = (short) (computedNextEnd - 1);
                    }
                }

            } else if (nextEndingStop == measNo) {
                // closes an ending that spans several measures
                initRight(document);
                // The same number text as the start is reused, and the pending stop is then
                // cleared so it fires only once.
                Element endingElement = document.createElement(strings[18]);
                endingElement.setAttribute(strings[22], strings[14]);
                DomTools.setTextAttribute(endingElement, strings[11], endingText, true);
                right.appendChild(endingElement);
                nextEndingStop = 0;
            }

            if (spec.isForRepBar()) {
                initLeft(document);
                Element element = document.createElement(strings[13]);
                element.setAttribute(strings[15], strings[4]);
                // The wing attribute comes from the static document setting, not from wingPoll; an
                // empty value writes no attribute.
                if (repeatWingXml.length() > 0) {
                    element.setAttribute(strings[24], repeatWingXml);
                }
                left.appendChild(element);
            }

            if (spec.isBackRepBar()) {
                initRight(document);
                Element element = document.createElement(strings[13]);
                element.setAttribute(strings[15], strings[8]);
                if (repeatWingXml.length() > 0) {
                    element.setAttribute(strings[24], repeatWingXml);
                }

                // The times attribute is taken only outside ending measures, and only when the
                // record repeats until actuate with more than 2 passes. This mirrors the minimum
                // of 2 stored by createForFinale.
                if (!spec.isBarEnding()) {
                    BackwardRepeat backwardRepeat = new BackwardRepeat(fx, version);
                    if (backwardRepeat.load(measNo)) {
                        if (backwardRepeat.isRepUntilAct() && backwardRepeat.getActuate() > 2) {
                            element.setAttribute(strings[17], Short.toString(backwardRepeat.getActuate()));
                        }
                    }
                }
                right.appendChild(element);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[40]);
        }
    }

    // Leaves out ending hooks for bar width computation.
    private double computeRightBarWidth(MeasureSpec spec) {
        // A final barline overrides the spec's bits. Thicknesses and spaces are divided by 64.0;
        // for example, a thin thickness of 64 gives 1.0. For bits 32, thin 4 and double space 8
        // give (8 + 8) / 64 = 0.25. Unlisted bits fall back to the thin thickness.
        try {
            if (finalBarline) {
                return (s58.getBarlineThinThickness() + s67.getBarlineFinalSpace()
                        + s67.getBarlineHeavyThickness()) / 64.0;
            }
            switch (spec.getBarlineBits()) {
                case 0:
                    return 0;

                case 16:
                case 48:
                case 96:
                    return s58.getBarlineThinThickness() / 64.0;

                case 32:
                    return (s58.getBarlineThinThickness() * 2 + s67.getBarlineDblSpace()) / 64.0;

                case 64:
                    return s67.getBarlineHeavyThickness() / 64.0;

                case 80:
                    return (s58.getBarlineThinThickness() + s67.getBarlineFinalSpace()
                            + s67.getBarlineHeavyThickness()) / 64.0;

                default:
                    return s58.getBarlineThinThickness() / 64.0;
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[3]);
        }
    }

    /**
     * Fills the static settings shared by all instances and must run before createXml. A wing
     * style code missing from wingFinaleToXml leaves repeatWingXml empty, so no wing attribute is
     * written.
     */
    public static void initializeSettings(Pdk fx, Version version) {
        try {
            endingRepeatFont = new DefaultFontPrefs(fx, version);
            endingRepeatFont.load((short) 6);
            Settings05 settings05 = new Settings05(fx);
            settings05.load();
            defaultEndingBracketHeight = settings05.getEndingBracketHeight();
            s58 = new Settings58(fx, version);
            s58.load();
            s67 = new Settings67(fx);
            s67.load();
            Settings70 settings70 = new Settings70(fx);
            settings70.load();
            backToBackStyle = settings70.getRepeatBackToBackStyle();
            Settings71 settings71 = new Settings71(fx);
            settings71.load();
            repeatWingStyle = settings71.getRepeatWingStyle();
            // The map lookup is guarded by containsKey, so only known style codes reach get.
            if (wingFinaleToXml.containsKey(repeatWingStyle)) {
                repeatWingXml = wingFinaleToXml.get(repeatWingStyle);
                if (Version.alwaysFalse) {
                    repeatWingXml = "";
                }
            } else {
                repeatWingXml = "";
            }
            Settings72 settings72 = new Settings72(fx);
            settings72.load();
            defaultFrontHookLength = settings72.getFrontHookLength();
            Settings76 settings76 = new Settings76(fx);
            settings76.load();
            defaultBackHookLength = settings76.getBackHookLength();

        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[41]);
        }
    }

    /**
     * Returns the array unchanged when it has two or more chars. A single char is XORed with ':',
     * and an empty input gives an empty array.
     */
    private static char[] unmask(String s) {
        char[] c = s.toCharArray();
        int len = c.length;
        if (len >= 2) {
            return c;
        }
        if (len != 0) {
            c[0] ^= (char) (':');
        }
        return c;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5 from a fixed five-step cycle,
     * then interns the result, so equal texts share one String instance.
     */
    private static String textOf(char[] s) {
        int len = s.length;
        for (int i = 0, t; i < len; i++) {
            s[i] ^= (char) (((t = i % 5) != 0 ? t != 1 ? t != 2 ? t != 3 ? 58 : 124 : 18 : 8 : 124));
        }
        return new String(s).intern();
    }
}
