/*
 * Holds layout metrics for one measure on one staff and turns its integer percentages into scaling
 * ratios. load hands this object, with the measure and staff numbers, to fx.getMeasureMetrics;
 * computeReductions then derives the reduction, stretch and adjust factors from percent, lperc and
 * horzPercent. The two getAttachment lookups scan the attach array for an expression or
 * smart-shape entry. Exceptions are rethrown with messages from a static table built when the
 * class loads.
 */
package com.talvovia.finaletools;

final class MeasureMetrics {

	private short ssys = 0;
	private short iu = 0;
	private short slot = 0;
	private int horzPercent = 0;
	private short meWidth = 0;
	private short scaleWidth = 0;
	private int percent = 0;
	private int lperc = 0;
	private int ssysTop = 0;
	private final Version version;
	private int fipTop = 0;
	private int fipBottom = 0;
	private int fipTopStaffLine = 0;
	
	/**
	 * Left edge of the horizontal range reported by getFipLeft and getFipRight.
	 */
	private int mePosAdj = 0;
	
public int getMePosAdj() {
		return mePosAdj;
	}

private short frontRepWidth = 0;
	private short backRepWidth = 0;
	private short barWidth = 0;
	private int leftEdge = 0;
	private int top = 0;
	private int left = 0;
	private int bottom = 0;
	private int right = 0;
	private int topStaffLine = 0;
	/**
	 * Only the first attachCount slots are scanned, and null slots among them are skipped.
	 */
	private Attachment attach[] = null;
	private int attachCount = 0;
	private double xReduction = 1.0;
	private double yReduction = 1.0;
	private double horzStretch = 1.0;
	private double adjustX = 1.0;
	private double adjustY = 1.0;
	private boolean useAdjustX = false;
	private boolean useAdjustY = false;
	

private final int versionValue;

	private final Pdk fx;
	
	MeasureMetrics(Pdk fx, Version version)
	{
		this.fx = fx;
		this.version = version;
		this.versionValue = version.getValue();
	}
	

	public short getBackRepWidth() {
		return backRepWidth;
	}


	public short getBarWidth() {
		return barWidth;
	}

	

	public int getBottom() {
		return bottom;
	}
	public int getFipBottom() {
		return fipBottom;
	}
	public int getFipTop() {
		return fipTop;
	}
	public int getFipTopStaffLine() {
		return fipTopStaffLine;
	}
	public int getFipLeft() {
		return mePosAdj;
	}
	/**
	 * Right edge is the left offset plus the measure width, e.g. mePosAdj 120 and meWidth 400 give
	 * 520.
	 */
	public int getFipRight() {
		return mePosAdj + meWidth;
	}

	public short getFrontRepWidth() {
		return frontRepWidth;
	}



	public int getHorzPercent() {
		return horzPercent;
	}

	



	public short getIu() {
		return iu;
	}

	

	public int getLeft() {
		return left;
	}

	

	public int getLeftEdge() {
		return leftEdge;
	}



	public int getLperc() {
		return lperc;
	}

	
	public short getMeWidth() {
		return meWidth;
	}

	public int getPercent() {
		return percent;
	}

	


	public int getRight() {
		return right;
	}




	public short getScaleWidth() {
		return scaleWidth;
	}


	public short getSlot() {
		return slot;
	}

	public short getSsys() {
		return ssys;
	}
	public int getSsysTop() {
		return ssysTop;
	}

	

	public int getTop() {
		return top;
	}

	
	public int getTopStaffLine() {
		return topStaffLine;
	}

	/**
	 * Below FIN_2K9A this returns false without calling fx, so every field keeps its zero or 1.0
	 * default.
	 */
	public boolean load(short measureNumber, short staffNumber) 
	{								
		if (this.version.GE(Version.FIN_2K9A)) {
			return fx.getMeasureMetrics(measureNumber, staffNumber, this, false);
		} 
		else {
			return false;
		}				
	}
	public void computeReductions()
	{
		try {
			// The percentages are in hundredths of a percent, so 10000 gives 1.0 and 7500 gives
			// 0.75.
			xReduction = percent / 10000.0;
			yReduction = lperc / 10000.0;
			horzStretch = horzPercent / 10000.0;
			
			final int scalingPercent = Position.getScalingPercent();
			
			// An adjustment applies only when a percentage differs from the global scaling
			// percent. For example, percent 7500 against 10000 gives adjustX 0.75 with useAdjustX
			// true.
			useAdjustX = (percent != scalingPercent);
			useAdjustY = (lperc != scalingPercent);
			if (useAdjustX)	{
				// A scaling percent of zero yields 0 instead of dividing by zero. A zero or
				// negative ratio then clears the flag, but adjustX keeps that value rather than 1.
				adjustX = (scalingPercent == 0) ? 0 : (double)percent / scalingPercent;
				if (adjustX <= 0) {
					useAdjustX = false;
				}
			} else {
				adjustX = 1;
			}
			
			if (useAdjustY) {
				adjustY = (scalingPercent == 0) ? 0 : (double)lperc / scalingPercent;
				if (adjustY <= 0) {
					useAdjustY = false;
				}
			} else {
				adjustY = 1;
			}
							
		} 
		catch (Exception e)
		{
			// Any exception raised during the computation is wrapped with the first message in the
			// table.
			throw new DoletRuntimeException(e, strings[0]);
		}
	}
	public double getXReduction() {
		return xReduction;
	}

	
	public double getYReduction() {
		return yReduction;
	}
	


	public double getAdjustX() {
		return adjustX;
	}




	public double getAdjustY() {
		return adjustY;
	}



	public boolean isUseAdjustX() {
		return useAdjustX;
	}



	public boolean isUseAdjustY() {
		return useAdjustY;
	}

	public double getHorzStretch() {
		return horzStretch;
	}
	/**
	 * Returns the first EXPRESSION attachment whose id equals the expression's getInci value, or
	 * null if none matches.
	 */
	public Attachment getAttachment(ScoreExpression expr)
	{
		try {
			for (int i = 0; i < attachCount; i++) {
				if (attach[i] != null) {
					if (attach[i].getTagValue() == Attachment.Tags.EXPRESSION) 
					{
						if (attach[i].getId() == expr.getInci()) {
							return attach[i];
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[1]);
		}
		return null;
	}
	/**
	 * Both the id and the stop flag must match, so a shape's start and stop attachments are told
	 * apart.
	 */
	public Attachment getAttachment(SmartShape smartShape, boolean stopShape)
	{
		try {
			for (int i = 0; i < attachCount; i++) {
				if (attach[i] != null) {
					if (attach[i].getTagValue() == Attachment.Tags.SMART_SHAPE) 
					{
						if (attach[i].getId() == smartShape.getCmper()) {
							if (attach[i].isStopShape() == stopShape) {
								return attach[i];
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[2]);
		}
		return null;
	}
	

	/**
	 * Index 0 serves computeReductions, and indexes 1 and 2 serve the expression and smart-shape
	 * lookups.
	 */
	private static final String[] strings;
	
	static {
		String[] s = new String[3];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		strings = s;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] c = encoded.toCharArray();
		for (int k = 0; k < c.length; k++)
		{
			int key;
			switch (k % 5)
			{
				case 0: 
					key = 83;
					break;
				case 1: 
					key = 93;
					break;
				case 2:  
					key = 47;
					break;
				case 3:  
					key = 60;
					break;
				default: 
					key = 101;
					break;
			}
			// The key depends only on position modulo 5, so applying decode twice returns the
			// input.
			c[k] = (char)(c[k] ^ key);
		}
		// intern returns the pooled canonical instance of the decoded text.
		return new String(c).intern();
	}
}
