/*
 * Holds the note ID and the horizontal, vertical and interspacing values of an entry detail
 * registered under Extag.ED_DOT_MODS; all four start at zero and change only through their plain
 * setters.
 */
package com.talvovia.finaletools;

/**
 * Dot mods entry detail.
 */
final class DotMods extends EntryDetail 
{
	private short noteID     = 0;
	private short horizPos   = 0;
	private short vertPos    = 0;
	private short interspacing = 0;
	DotMods(Pdk pdk)
	{
		super(pdk, Extag.ED_DOT_MODS);
	}
	public short getNoteID() { return noteID; }
	public void setNoteID(short noteID) { this.noteID = noteID; }
	public short getHorizPos() { return horizPos; }
	public void setHorizPos(short horizPos) { this.horizPos = horizPos; }
	public short getVertPos() { return vertPos; }
	public void setVertPos(short vertPos) { this.vertPos = vertPos; }
	public short getInterspacing() { return interspacing; }
	public void setInterspacing(short interspacing) { this.interspacing = interspacing; }
}
