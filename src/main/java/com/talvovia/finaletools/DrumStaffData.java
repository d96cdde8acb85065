package com.talvovia.finaletools;

/**
 * The drum staff data.
 * 
 * The percussion map is defined in both DrumStaff and DrumStaffStyle.
 * 
 * @see			DrumStaff
 */
abstract class DrumStaffData extends OtherNoInci 
{
	private short	percMap = 0;
	private final boolean []	playMap = new boolean[128];
	// the play map packed into 8 words of 16 bits each
	private final short		rawPlayMap[] = {0, 0, 0, 0, 0, 0, 0, 0};

/**
 * Constructor
 * 
 * @param pdk the parent object
 * @param extag the extag for factory pattern
 */
	DrumStaffData(Pdk pdk, Extag extag)
	{
		super(pdk, extag);
	}

	/**
	 * Perc map getter.
	 * 
	 * @return the perc map
	 */
	public final short getPercMap()	{ return percMap; }
	
	/**
	 * Perc map setter.
	 * 
	 * @param percMap the perc map to set
	 */
	public final void setPercMap(short percMap) { this.percMap = percMap; }
	
	/**
	 * Is play-map element for midiNum set.
	 * 
	 * @param midiNum the midi number
	 * @return the play-map element for midiNum
	 */
	public final boolean isPlayMap(int midiNum) { return playMap[midiNum]; }


	/**
	 * Set play-map element for midiNum.
	 * 
	 * @param midiNum the midi number index
	 * @param value the desired play-map value
	 */
	public final void setPlayMap(int midiNum, boolean value) { playMap[midiNum] = value; }
	
	@Override
	boolean create(short linkNum, short listID)
	{
		playMapBoolToShort();
		return super.create(linkNum, listID);
	}

	@Override
	boolean load(short linkNum, short listID)
	{
		boolean ret = super.load(linkNum, listID);
		playMapShortToBool();
		return ret;
	}

	@Override
	boolean previous(short linkNum, short listID)
	{
		boolean ret = super.previous(linkNum, listID);
		playMapShortToBool();
		return ret;
	}
	
	@Override
	boolean next(short linkNum, short listID)
	{
		boolean ret = super.next(linkNum, listID);
		playMapShortToBool();
		return ret;
	}
	
	@Override
	boolean save()
	{
		playMapBoolToShort();
		return super.save();
	}


	
	/**
	 * Packs the play map into the raw words.
	 */
	private void playMapBoolToShort()
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			for (int i=0, ii=0; ii<8; ++ii)
			{
				short value = 1;
				rawPlayMap[ii] = 0;
				for (int j=0; j<16; ++i, ++j)
				{
					if (playMap[i])
						rawPlayMap[ii] |= value;
					value <<= 1;
					if (alwaysFalse) break;
				}
				if (alwaysFalse) break;
			}
		}
		catch (Exception ex)
		{
			throw new DoletRuntimeException(ex, strings[0]);
		}
	}
	
	/**
	 * Unpacks the raw words into the play map.
	 */
	private void playMapShortToBool()
	{
		boolean alwaysFalse = Version.alwaysFalse;
		try
		{
			for (int i=0, ii=0; ii<8; ++ii)
			{
				short value = 1;
				for (int j=0; j<16; ++i, ++j)
				{
					playMap[i] = ((rawPlayMap[ii] & value) != 0);
					value <<= 1;
					if (alwaysFalse) break;
				}
				if (alwaysFalse) break;
			}
		}
		catch (Exception ex)
		{
			throw new DoletRuntimeException(ex, strings[1]);
		}
	}

	private static final String strings[] = new String[]  
	{
		decode("".toCharArray()),
		decode("".toCharArray()),
	};
	// Reverses the XOR encoding of the string table.
	private static String decode(char[] s)
	{
		for (int i=0, length=s.length; i<length; ++i)
			s[i] ^= ((i%5) == 0) ? 0x69 : (((i%5) == 1) ? 0x5b : (((i%5) == 2) ? 0x28 : (((i%5) == 3) ? 0x0c : 0x40)));
		return new String(s).intern();
	}
}
