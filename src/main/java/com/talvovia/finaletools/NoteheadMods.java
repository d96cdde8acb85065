package com.talvovia.finaletools;

/**
 * 
 * Handles extag 2002 for specifying notehead mods
 * 
 */
final class NoteheadMods extends EntryDetail
{
	private short	noteID = 0;		// used to distinguish notes (versus locations) in the used by configuration
	private short	resizePercent = 0;	// percent the notehead is resized; 100 unchanged
	private short	vertPos = 0;		// vertical position
	private short	horizPos = 0;		// horizontal position
	private short	fontCharNative = 0;		// : undocumented portion only used if custom font is not selected
	private int	fontChar = 0;	// notehead character code of a custom notehead, in Finale 5 format (see fontdef.h) (NHEXT_CUST_GLYPH_DEF)
	private short	fontID = 0;		// NHEXT_CUST_FONT_ID
	private short	fontSize = 0;		// NHEXT_CUST_FONT_SIZE
	private short	efx = 0;		// NHEXT_CUST_FONT_FX
	private short	flag = 0;		// NHEXT_CUST_FLAGS
	private short	axdisp = 0;		// NHEXT_AX_DISP
	
	NoteheadMods(Pdk fin, Version version)
	{
		super(fin, Extag.ED_NOTEHEAD_MODS_2002, version);
	}

	private void setFlagBit(short bits, boolean value)
	{
		if (value)
			flag |= bits;
		else
			flag &= ~bits;
	}

	/**
	 * @return the noteID
	 */
	public short getNoteID()
	{
		return noteID;
	}

	/**
	 * @param noteID the noteID to set
	 */
	public void setNoteID(short noteID)
	{
		this.noteID = noteID;
	}

	/**
	 * @return the resizePercent
	 */
	public short getResizePercent()
	{
		return resizePercent;
	}

	/**
	 * @param resizePercent the resizePercent to set
	 */
	public void setResizePercent(short resizePercent)
	{
		this.resizePercent = resizePercent;
	}

	/**
	 * @return the vertPos
	 */
	public short getVertPos()
	{
		return vertPos;
	}

	/**
	 * @param vertPos the vertPos to set
	 */
	public void setVertPos(short vertPos)
	{
		this.vertPos = vertPos;
	}

	/**
	 * @return the horizPos
	 */
	public short getHorizPos()
	{
		return horizPos;
	}

	/**
	 * @param horizPos the horizPos to set
	 */
	public void setHorizPos(short horizPos)
	{
		this.horizPos = horizPos;
	}

	/**
	 * @return the fontCharNative
	 */
	public short getFontCharNative()
	{
		return fontCharNative;
	}

	/**
	 * @param fontCharNative the fontCharNative to set
	 */
	public void setFontCharNative(short fontCharNative)
	{
		this.fontCharNative = fontCharNative;
	}

	/**
	 * @return the fontChar
	 */
	public int getFontChar()
	{
		return fontChar;
	}

	/**
	 * @param fontChar the fontChar to set
	 */
	public void setFontChar(int fontChar)
	{
		this.fontChar = fontChar;
	}

	/**
	 * @return the fontID
	 */
	public short getFontID()
	{
		return fontID;
	}

	/**
	 * @param fontID the fontID to set
	 */
	public void setFontID(short fontID)
	{
		this.fontID = fontID;
	}

	/**
	 * @return the fontSize
	 */
	public short getFontSize()
	{
		return fontSize;
	}

	/**
	 * @param fontSize the fontSize to set
	 */
	public void setFontSize(short fontSize)
	{
		this.fontSize = fontSize;
	}

	/**
	 * @return the efx
	 */
	public short getEfx()
	{
		return efx;
	}

	/**
	 * @param efx the efx to set
	 */
	public void setEfx(short efx)
	{
		this.efx = efx;
	}

	/**
	 * @return the flag
	 */
	public short getFlag()
	{
		return flag;
	}

	/**
	 * @param flag the flag to set
	 */
	public void setFlag(short flag)
	{
		this.flag = flag;
	}

	/**
	 * @return whether the vertical position flag is set
	 */
	public boolean isVerticalPos()
	{
		return (flag & Flags.VERTICAL_POS) != 0;
	}

	/**
	 * @param b whether the vertical position flag is set
	 */
	public void setVerticalPos(boolean b)
	{
		setFlagBit(Flags.VERTICAL_POS, b);
	}

	/**
	 * @return whether the custom font flag is set
	 */
	public boolean isCustomFont()
	{
		return (flag & Flags.CUSTOM_FONT) != 0;
	}

	/**
	 * @param b whether the custom font flag is set
	 */
	public void setCustomFont(boolean b)
	{
		setFlagBit(Flags.CUSTOM_FONT, b);
	}

	static private interface Flags
	{
		static public final short	VERTICAL_POS = (short) 2; 	// NHEXT_CUST_VERT_BASE_POS
		static public final short	CUSTOM_FONT = (short) 1; 	// NHEXT_CUST_USE

	}
}
