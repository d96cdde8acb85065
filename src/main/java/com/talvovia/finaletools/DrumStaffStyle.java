package com.talvovia.finaletools;

/**
 * Drum staff style.
 * 
 * @see			DrumStaff
 */
final class DrumStaffStyle extends DrumStaffData 
{
	/**
	 * Constructor.
	 * 
	 * @param pdk the parent object
	 */
	DrumStaffStyle(Pdk pdk)
	{
		super(pdk, Extag.OT_DRUM_STAFF_STYLE);
	}
}
