package com.talvovia.finaletools;

/**
 * Drum staff style.
 */
final class DrumStaffStyle2010 extends DrumStaffData2010 
{

	/**
	 * Constructor.
	 * 
	 * @param pdk the parent object
	 */
	DrumStaffStyle2010(Pdk pdk)
	{
		super(pdk, Extag.OT_DRUM_STAFF_STYLE_2010);
	}
}
