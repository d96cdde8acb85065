package com.talvovia.finaletools;

/**
 * The drum staff data.
 */
abstract class DrumStaffData2010 extends OtherNoInci 
{
	private short	whichDrumLib = 0;

/**
 * Constructor.
 * 
 * @param pdk the parent object
 * @param extag the extag for factory pattern
 */
	DrumStaffData2010(Pdk pdk, Extag extag)
	{
		super(pdk, extag);
	}
	
	public short getWhichDrumLib() {
		return whichDrumLib;
	}

	public void setWhichDrumLib(short whichDrumLib) {
		this.whichDrumLib = whichDrumLib;
	}
	
}
