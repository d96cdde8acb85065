package com.talvovia.finaletools;

final class OssiaBounds extends OtherNoInci
{	
	private int	topAdd = 0;
	private int	leftAdd = 0;
	private short	rightAdd = 0;
	private short	centerPull = 0;

	OssiaBounds(Pdk fin)
	{
		super(fin, Extag.XOT_OSSIA_BOUNDS);
	}

	/**
	 * @return the topAdd
	 */
	public int getTopAdd()
	{
		return topAdd;
	}

	/**
	 * @param topAdd the topAdd to set
	 */
	public void setTopAdd(int topAdd)
	{
		this.topAdd = topAdd;
	}

	/**
	 * @return the leftAdd
	 */
	public int getLeftAdd()
	{
		return leftAdd;
	}

	/**
	 * @param leftAdd the leftAdd to set
	 */
	public void setLeftAdd(int leftAdd)
	{
		this.leftAdd = leftAdd;
	}

	/**
	 * @return the rightAdd
	 */
	public short getRightAdd()
	{
		return rightAdd;
	}

	/**
	 * @param rightAdd the rightAdd to set
	 */
	public void setRightAdd(short rightAdd)
	{
		this.rightAdd = rightAdd;
	}

	/**
	 * @return the centerPull
	 */
	public short getCenterPull()
	{
		return centerPull;
	}

	/**
	 * @param centerPull the centerPull to set
	 */
	public void setCenterPull(short centerPull)
	{
		this.centerPull = centerPull;
	}

}
