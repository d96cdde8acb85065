package com.talvovia.finaletools;

/**
 * The drum staff data.
 * 
 * The percussion map is defined in both DrumStaff and DrumStaffStyle.
 * 
 * @see			 DrumStaffStyle
 */
final class DrumStaff extends DrumStaffData 
{
	/**
	 * Constructor.
	 * 
	 * @param pdk the parent object
	 */
	DrumStaff(Pdk pdk)
	{
		super(pdk, Extag.OT_DRUM_STAFF);
	}
}
