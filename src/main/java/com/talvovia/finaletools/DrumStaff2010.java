package com.talvovia.finaletools;

/**
 * The drum staff data.
 */
final class DrumStaff2010 extends DrumStaffData2010 
{
	/**
	 * Constructor.
	 * 
	 * @param pdk the parent object
	 */
	DrumStaff2010(Pdk pdk)
	{
		super(pdk, Extag.OT_DRUM_STAFF_2010);
	}
}
