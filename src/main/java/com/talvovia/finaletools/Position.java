package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

/**
 * utilities for computing position values.
 */
final class Position {

	public static final double defaultEvpuFactor = 2.4;
	public static final short defaultEvpuStaffHeight = 96;
	public static final int defaultEvpuQuarterSpace = (int)Math.round(defaultEvpuFactor * 2.5);
	public static final int defaultEvpuHalfSpace = (int)Math.round(defaultEvpuFactor * 5);
	public static final int defaultEvpuSpace = (int)Math.round(defaultEvpuFactor * 10);
	public static final int defaultEfixSpace = 1536;
	public static final int defaultEvpuTwoSpaces = (int)Math.round(defaultEvpuFactor * 20);
	public static final int defaultEvpuThreeSpaces = (int)Math.round(defaultEvpuFactor * 30);

	// actual computed values
	
	private static double evpuFactor = defaultEvpuFactor;
	private static int evpuQuarterSpace = defaultEvpuQuarterSpace;
	private static int evpuHalfSpace = defaultEvpuHalfSpace;
	private static int evpuSpace = defaultEvpuSpace;
	private static int evpuTwoSpaces = defaultEvpuTwoSpaces;
	private static int evpuThreeSpaces = defaultEvpuThreeSpaces;
	
	private static int pageScaling = 100;
	private static int systemScaling = 100;
	private static short evpuStaffHeight = defaultEvpuStaffHeight;
	private static int scalingPercent = 10000;
	private static double pageScalingFactor = 1.0;
	private static double systemScalingFactor = 1.0;	
	
	// xml virtual unit values
	public static final short
		EDU_FACTOR = 10,
		XML_SPACE = EDU_FACTOR, // basic value to which others are related
		XML_HALF_SPACE = (short)(EDU_FACTOR/2),
		EXPR_ABOVE = 36, EXPR_BELOW = -180;	///< TODO: use no units for Y values until done measuring!
	public static final double XML_QUARTER_SPACE = 2.5;

	/* Default Y values above and below the staff. */
	private static final int WORDS_ABOVE = EXPR_ABOVE, WORDS_BELOW = EXPR_BELOW;

	private static final int CODA_ABOVE = WORDS_ABOVE + 24, CODA_BELOW = WORDS_BELOW + 30;

	private static final int IMAGE_ABOVE = EXPR_ABOVE - EXPR_ABOVE, IMAGE_BELOW = -96;

	private static final String strings[] = {
		decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars(""))
		, decodeString(decodeChars("")) };

	private static final StringIntHashMap yAbove = new StringIntHashMap(WORDS_ABOVE), yBelow = new StringIntHashMap(WORDS_BELOW);
	private static final StringStringHashMap yCheck = new StringStringHashMap(strings[17]);

	// Static control initialization.
	static {
		yAbove.put(decodeString(decodeChars("")), CODA_ABOVE);
		yBelow.put(decodeString(decodeChars("")), CODA_BELOW);
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yAbove.put(decodeString(decodeChars("")), CODA_ABOVE);
		yBelow.put(decodeString(decodeChars("")), CODA_BELOW);
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yAbove.put(decodeString(decodeChars("")), CODA_ABOVE);
		yBelow.put(decodeString(decodeChars("")), CODA_BELOW);
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yAbove.put(decodeString(decodeChars("")), CODA_ABOVE);
		yBelow.put(decodeString(decodeChars("")), CODA_BELOW);
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yAbove.put(decodeString(decodeChars("")), IMAGE_ABOVE);
		yBelow.put(decodeString(decodeChars("")), IMAGE_BELOW);
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yCheck.put("", decodeString(decodeChars("")));
		yCheck.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		yAbove.lock();
		yBelow.lock();
		yCheck.lock();
	}

	// helper methods

	/**
	 * Compute the exact Finale X offset, rounding left if negative
	 */
	private static double getFinaleX(double xOffset, double xPos, int noteEdu, int edus, int noteDivisor) {
		try {
			double dposadd = (double)noteEdu;
			if (edus != 0)
				dposadd += Duration.getEdus(edus, noteDivisor);
			dposadd += EDU_FACTOR * (xOffset + xPos); // xml virtual units
			if (dposadd < 0.0)
				dposadd *= (evpuFactor / EDU_FACTOR); // for negative values, we want to round "left"
			return dposadd;	
		
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}
	
	/*
	 * Convert a double to a short, with error checking
	 */
	private static short roundToShort(double adjustedX) {
		if (adjustedX > Short.MAX_VALUE) 
			return Short.MAX_VALUE;
		if (adjustedX < Short.MIN_VALUE)
			return Short.MIN_VALUE;
		return (short)Math.round(adjustedX);
	}
	
	public static double getEvpuFactor() {
		return evpuFactor;
	}
	
	/*
	 * Set the evpuFactor and related computed values
	 */
	public static void setEvpuFactor(double value) {
		evpuFactor = value;
		evpuSpace = (int)Math.round(evpuFactor * XML_SPACE);
		evpuTwoSpaces = (int)Math.round(evpuFactor * (XML_SPACE * 2));
		evpuThreeSpaces = (int)Math.round(evpuFactor * (XML_SPACE * 3));
		evpuHalfSpace = (int)Math.round(evpuFactor * XML_HALF_SPACE);
		evpuQuarterSpace = (int)Math.round(evpuFactor * XML_QUARTER_SPACE);
	}

	/**
	 * @return the pageScaling
	 */
	public static double getPageScalingFactor() {
		return pageScalingFactor;
	}

	/**
	 * Set the page scaling factor. This also recomputes the overall scaling percent.
	 * @param scaling the pageScaling to set
	 */
	public static void setPageScalingFactor(double scaling) {
		pageScalingFactor = scaling;
		pageScaling = (int)Math.round(scaling * 100);
		double systemPercent = 1.0 * evpuStaffHeight * systemScaling / defaultEvpuStaffHeight;
		scalingPercent = (int)Math.round(pageScaling * systemPercent);
	}

	/**
	 * @return the system scaling, as a factor
	 */
	public static double getSystemScalingFactor() {
		return systemScalingFactor;
	}

	/**
	 * Set the system scaling factor, from a scaling factor ( 0.9 = 90%)
	 * This also sets the overall scaling percent. and sets the EVPU staff height
	 * to the defaultEvpuStaffHeight
	 * @param scaling the systemScaling to set
	 */
	public static void setSystemScalingFactor(double scaling) {
		systemScalingFactor = scaling;
		evpuStaffHeight = defaultEvpuStaffHeight;
		systemScaling = (short)Math.round(scaling * 100);
		scalingPercent = (int)Math.round(pageScaling * systemScalingFactor * 100);
	}

	/**
	 * Overall scaling for the page and system
	 * @return the pageScalingFactor * systemScalingFactor
	 */
	public static double getPageAndSystemScalingFactor() {
		return pageScalingFactor * systemScalingFactor;
	}

	/**
	 * Return the scaling percent as an int for XML (e.g. 100 = 100%)
	 * @return the scaling percent
	 */
	public static int getScalingPercent() {
		return scalingPercent;
	}

	/**
	 * @return the evpuStaffHeight scaled by system scaling
	 */
	public static short getEvpuScaledStaffHeight() {
		return (short)Math.round(defaultEvpuStaffHeight * systemScalingFactor);
	}

	/*
	 * Compute and set the evpuFactor, which is used to convert EVPU to EFIX.
	 * Uses both the page scaling and the staff system scaling.
	 */
	public static void computeOriginalEvpuFactor(Pdk pdk, Version version) {
		try {
			// defaults
			evpuStaffHeight = defaultEvpuStaffHeight;
			systemScaling = 100;
			pageScaling = 100;
			pageScalingFactor = 1.0;
			scalingPercent = 10000;
			
			Settings39 pageSettings = new Settings39(pdk);
			Settings76 systemScalingSettings = new Settings76(pdk);
			Settings93 staffHeightSettings = new Settings93(pdk);

			// if we can still get the page scaling from static data, don't bother to read file
			short allPercent = PageSpec.getAllPercent();
			if (allPercent > 0) {
				pageScaling = allPercent;
			} else {
				if (!pageSettings.load()) {
					return;
				}
				pageScaling = pageSettings.getScorePageScaling();
			}
			pageScalingFactor = pageScaling / 100.0;
			
			// Get the staff system height and scaling percent (FIN_2K2 and later).
			if (version.GE(Version.FIN_2K2)) {
				short sysStaffHeight = StaffSystemSpec.getAllEvpuStaffHeight();
				short sysScaling = StaffSystemSpec.getAllPercent();
				if (sysStaffHeight > 0 && sysScaling > 0) {
					evpuStaffHeight = sysStaffHeight;
					systemScaling = sysScaling;
				} else {
					// Read the settings from the file
					// TODO: get the settings for the top system instead of using the score settings
					if (staffHeightSettings.load() && systemScalingSettings.load()) {
						evpuStaffHeight = staffHeightSettings.getScoreEvpuStaffHeight();
						systemScaling = systemScalingSettings.getScoreSystemScaling();
					}
				}
			}
			
			// compute things based on this
			double systemPercent = 1.0 * evpuStaffHeight * systemScaling / defaultEvpuStaffHeight;
			systemScalingFactor = systemPercent / 100.0;
			scalingPercent = (int)Math.round(pageScaling * systemPercent);
			setEvpuFactor(evpuStaffHeight * systemScaling / 4000.0);
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[4]);
		}
	}

	/**
	 * @return the evpuQuarterSpace
	 */
	public static int getEvpuQuarterSpace() {
		return evpuQuarterSpace;
	}

	/**
	 * @return the evpuHalfSpace
	 */
	public static int getEvpuHalfSpace() {
		return evpuHalfSpace;
	}

	/**
	 * @return the evpuSpace
	 */
	public static int getEvpuSpace() {
		return evpuSpace;
	}
	
	public static int getEvpuTwoSpaces() {
		return evpuTwoSpaces;
	}
	
	public static int getEvpuThreeSpaces() {
		return evpuThreeSpaces;
	}

	/**
	 * Return a reasonable default x value for the xml element.
	 * At this point, they're all zero.
	 * @param eltSmartShape
	 * @return integer default x
	 */
	public static int defaultX(Element eltSmartShape, String lineEndType) {
		return 0;
	}

	/*
	 * Per smart shape definition, return a default Y value on screen
	 */
	public static int defaultY(Element eltSmartShape, String lineEndType) {
		try {
			String key = "";
			if (eltSmartShape != null) {
				key = eltSmartShape.getTagName();
				if (key.equals(strings[20])	
						&& eltSmartShape.getAttribute(strings[19]).equals(strings[18]))
					key += strings[21];
			}
			String above = yCheck.get(key);
			if (above.equals( strings[17]))
				return lineEndType.equals(above) ? yAbove.get(key) : yBelow.get(key);
			else 
				return lineEndType.equals(above) ? yBelow.get(key) : yAbove.get(key);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[16]);
		}
	}

	/**
	 * Return the difference between the end point Y offset of the smart shape and the
	 * default Y value, in XML virtual units.
	 */
	public static int endRelativeY(Element eltSmartShape, SmartShape smartShape, String type) {
		int nominalYOffset = defaultY(eltSmartShape, type);
		double actualYOffset = smartShape.getEndTermSeg().getEndPtAdj().getYoffset();
		return (int)Math.round((actualYOffset - nominalYOffset) / defaultEvpuFactor);
	}
	
	/**
	 * Similar to endRelativeY
	 */
	public static int startRelativeY(Element eltSmartShape, SmartShape smartShape, String type) {
		int nominalYOffset = defaultY(eltSmartShape, type);
		double actualYOffset = smartShape.getStartTermSeg().getEndPtAdj().getYoffset();
		return (int)Math.round((actualYOffset - nominalYOffset) / defaultEvpuFactor);
	}
	
	public static double endRelativeX(SmartShape smartShape, MeasureMetrics measMetrics) {
		try {
			double result = smartShape.getEndTermSeg().getEndPtAdj().getXoffset();
			if (measMetrics != null && measMetrics.isUseAdjustX()) {
				result *= measMetrics.getAdjustX();
			}
			return result;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[24]);
		}
	}
	
	public static double startRelativeX(SmartShape smartShape, MeasureMetrics measMetrics) {
		try {
			double result = smartShape.getStartTermSeg().getEndPtAdj().getXoffset();
			if (measMetrics != null && measMetrics.isUseAdjustX()) {
				result *= measMetrics.getAdjustX();
			}
			return result;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[11]);
		}
	}

	/**
	 * For the given smart shape, and start or end position, return the default y position in
	 * relation to the system, using GF metrics. That is, apply the y adjustment, if there is one.
	 * @param measMetrics metrics for the measure with the smart shape
	 * @param isCenter if true, position for center-justify
	 */
	public static double adjustDefaultY(double defaultY, MeasureMetrics measMetrics, boolean isCenter) {
		try {
			double dY = defaultY;
			if (measMetrics != null) {
				if (isCenter) {
					dY += measMetrics.getFipTop() - measMetrics.getFipTopStaffLine();
				}
				if (measMetrics.isUseAdjustY()) {
					dY *= measMetrics.getAdjustY();
				}
			}
			return dY;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[23]);
		}
	}
	
	/**
	 * For the given smart shape and end point, get the default y position in relation to the
	 * system, using GF metrics.
	 */
	public static double endDefaultY(SmartShape smartShape, MeasureMetrics measMetrics) {
		try {
			double defaultY = smartShape.getEndTermSeg().getEndPtAdj().getYoffset();
			return adjustDefaultY(defaultY, measMetrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[28]);
		}
	}
	
	public static double startDefaultY(SmartShape smartShape, MeasureMetrics measMetrics) {
		try {
			double defaultY = smartShape.getStartTermSeg().getEndPtAdj().getYoffset();
			return adjustDefaultY(defaultY, measMetrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[15]);
		}
	}
	
	public static double endDefaultY(SmartShape smartShape, int offset, MeasureMetrics measMetrics) {
		try {
			double defaultY = smartShape.getEndTermSeg().getEndPtAdj().getYoffset() + offset;
			return adjustDefaultY(defaultY, measMetrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[2]);
		}
	}

	public static double startDefaultY(SmartShape smartShape, int offset, MeasureMetrics measMetrics) {
		try {
			double defaultY = smartShape.getStartTermSeg().getEndPtAdj().getYoffset() + offset;
			return adjustDefaultY(defaultY, measMetrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[5]);
		}
	}
	
	/**
	 * Return a default value for center-justified text:
	 *    the average of the vertical end point values from GF,
	 *    plus the centered text offset of the line definition.
	 */
	public static double centerDefaultY(SmartShape smartShape, CustomLineDefinition customLineDef, MeasureMetrics measMetrics) {
		try {
			double averageY = smartShape.getStartTermSeg().getEndPtAdj().getYoffset();
			averageY += smartShape.getEndTermSeg().getEndPtAdj().getYoffset();
			averageY /= 2;
			averageY += customLineDef.getCenterFullTextVert();
			return adjustDefaultY(averageY, measMetrics, true);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[22]);
		}
	}
	
	/**
	 * Convert a smartshape x offset and edu value to EFIX, relative to the note or rest
	 * with the smart shape end point. 
	 *  
	 * @param eltEndPt - XML element, usually endpt... 
	 * @param noteEdu - edus for the note with the end point
	 * @param edus - number of edus from the smartshape end point
	 * @param noteDivisor - divisor for the note with the end point
	 */
	public static int getFinaleX(Element eltEndPt, int noteEdu, int edus, int noteDivisor) {
		double adjustedX;
		
		try {
			if (eltEndPt == null)
				return 0;
			adjustedX = noteEdu;
			if (edus != 0)
				adjustedX += Duration.getEdus(edus, noteDivisor);
			adjustedX += (DomTools.getDoubleAttribute(eltEndPt, strings[12]) + DomTools.getDoubleAttribute(eltEndPt, strings[13]))
				* EDU_FACTOR;
			
			int posadd = (int)Math.round(adjustedX);
			if (posadd >= 0)
				return posadd;
			// negative offsets are converted with the evpu factor
			return (int)Math.round(adjustedX * evpuFactor / EDU_FACTOR);
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[14]);
		}
	}
	
	/**
	 * Return the Finale dPosadd value (see getFinaleX)
	 */
	public static short getFinalePosadd(Element eltEndPt, int noteEdu, int edus, int noteDivisor) {
		try {
			return roundToShort(getFinaleX(eltEndPt, noteEdu, edus, noteDivisor));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[0]);
		}
	}
	
	/**
	 * Return the Finale dPosadd value (see getFinaleX)
	 */
	public static short getFinalePosadd(double endPtXOfs, double baseNoteOffset, int noteEdu, int edus, int noteDivisor) {
		try {
			return roundToShort(getFinaleX(endPtXOfs, baseNoteOffset, noteEdu, edus, noteDivisor));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[3]);
		}
	}
	
	/**
	 * Compute the smart shape horizontal position in EDU.
	 * Does not return a negative position. 
	 */
	public static int getFinaleHorzEduOff(int noteEdu, int edus, int noteDivisor) {
		try {
			int eduOffset = noteEdu;
			if (edus != 0)
				eduOffset += Duration.getEdus(edus, noteDivisor);				
			return eduOffset < 0 ? 0 : eduOffset;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[30]);
		}
	}
	
	/** Compute the smart shape horizontal position in EVPU knowing dPosadd. */
	public static short getFinaleHorzEvpuOff(double endPtXOfs, double baseNoteOffset) {
		try {
			return roundToShort(evpuFactor * (endPtXOfs + baseNoteOffset));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[25]);
		}
 	}
	
	/**
	 * Convert a smartshape x offset and edu value to EVPU, relative to the note or rest
	 * with the smart shape end point. 
	 * @param eltEndPt - XML element, usually endpt... 
	 * @param noteEdu - edus for the note with the end point
	 * @param edus - number of edus from the smartshape end point, times 10
	 * @param noteDivisor - divisor for the note with the end point
	 */
	public static short getFinalePosaddEvpu(Element eltEndPt, int noteEdu, int edus, int noteDivisor) {
		double adjustedX;
		
		try {
			if (eltEndPt == null)
				return 0;
			adjustedX = noteEdu;
			if (edus != 0) {
				adjustedX += Duration.getEdus(edus, noteDivisor) / 10D;
			}
			adjustedX += DomTools.getDoubleAttribute(eltEndPt, strings[12]) + DomTools.getDoubleAttribute(eltEndPt, strings[13]);
			adjustedX *= evpuFactor;
			return roundToShort(adjustedX);
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[29]);
		}
	}
	
	/**
	 * Return the x value in EVPUs for the end point point, knowing the
	 * x value in XML virtual units. Use positive rounding.
	 */
	public static short getEvpusRelativeX(Element eltEndPt) {
		try {
			return roundToShort(evpuFactor * DomTools.getDoubleAttribute(eltEndPt, strings[13]));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[26]);
		}
	}
	
	/**
	 * Return the y value in EVPUs for the end point point, knowing the y value in XML virtual units
	 * Use positive rounding. No scaling adjustment.
	 */
	public static short getEvpusRelativeY(Element eltEndPt) {
		try {
			return roundToShort(evpuFactor * DomTools.getDoubleAttribute(eltEndPt, strings[8]));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[10]);
		}
	}
	
	/**
	 * Indicate whether the end point has a y attribute.
	 */
	public static boolean hasFinaleY(Element eltEndPt) {
		try {
			if (eltEndPt == null)
				return false;
			if (eltEndPt.hasAttribute(strings[6]))
				return true;
			return eltEndPt.hasAttribute(strings[8]);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[9]);
		}
	}
	
	/**
	 * Return the Finale y value in EVPUs for the end point point, knowing the y value in
	 * XML virtual units. Use positive rounding.
	 * If the default y attribute exists, it is used, else the default for the type.
	 * The relative y value is added, and the result is scaled by the scalePercent.
	 * If staffLines is 1 (a one-line staff), subtract two spaces from the result.
	 * 
	 * @param eltEndPt - the endpt Element
	 * @param scalePercent 
	 */
	public static short getFinaleY(Element eltEndPt, String type, int scalePercent, int staffLines) {
		try {
			if (eltEndPt == null) {
				return (short)defaultY(eltEndPt, type);			
			}
			
			double value = 0;
			
			if (eltEndPt.hasAttribute(strings[6])) {
				value = DomTools.getDoubleAttribute(eltEndPt, strings[6]) * defaultEvpuFactor;
			} else
				value = (short)defaultY(eltEndPt, type);
			
			value += DomTools.getDoubleAttribute(eltEndPt, strings[8]) * defaultEvpuFactor;
			if (scalePercent > 0 && scalePercent != 100) {
				value = value * 100.0 / scalePercent;
			}
			if (staffLines == 1) {
				value -= defaultEvpuTwoSpaces;
			}
			return roundToShort(value);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[7]);
		}
	}
	
	/**
	 * Same as above, with default staffLines
	 */
	public static short getFinaleY(Element eltEndPt, String type, int scalePercent) {
		return getFinaleY(eltEndPt, type, scalePercent, 5);
	}
	
	/**
	 * Same as above, with default staffLines and scalePercent
	 */
	public static short getFinaleY(Element eltEndPt, String type) {
		return getFinaleY(eltEndPt, type, 100, 5);
	}

	/**
	 * Return the Finale y value in EVPUs for the end point point, knowing the y value in
	 * XML virtual units. Use positive rounding.
	 * If hasDefY is set, defy is used, else the default for the type.
	 * The y value is added, and the result is scaled by the scalePercent.
	 * If staffLines is 1 (a one-line staff), subtract two spaces from the result.
	 * 
	 * @param hasDefY - indicate whether the endpt element has a defy attribute
	 * @param defy - the defy attribute value from the xml endpt element
	 * @param y - the y value from the endpt element
	 * @param type - the line end type
	 * @param scalePercent 
	 * @param staffLines - the staff's line count; 1 subtracts two spaces
	 */
	public static short getFinaleY(boolean hasDefY, double defy, double y, String type, int scalePercent, int staffLines) {
		try {
			double value = 0;
			
			if (hasDefY) {
				value = defy * defaultEvpuFactor;
			} else
				value = (short)defaultY(null, type);
			
			value += y * defaultEvpuFactor;
			if (scalePercent > 0 && scalePercent != 100) {
				value = value * 100.0 / scalePercent;
			}
			if (staffLines == 1) {
				value -= defaultEvpuTwoSpaces;
			}
			return roundToShort(value);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[27]);
		}
	}
	
	private Position() { }

	/*-----------------------------------------------------------------------------------
	 * Methods for static initialization of strings
	 */
	private static char[] decodeChars( String encryptedChars ) {
		char chars[] = encryptedChars.toCharArray();
		if (chars.length != 1)
			return chars;
		// single characters use a fixed key
		chars[0] ^= 0x51;
		return chars;
	}
	
	private static String decodeString( char[] aChars ) {
		for (int i = 0; i < aChars.length; i++) {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 81;
					break;
			}
			aChars[i] = (char)(aChars[i] ^ key);
		}
		return new String( aChars ).intern();
  	}
}
