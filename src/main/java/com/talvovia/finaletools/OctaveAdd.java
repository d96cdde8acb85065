package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 *	This is used to take finale nodes and turn them into <octave-shift> in MusicXML
 *
 */
final class OctaveAdd
{
	private final ArrayList<LinkedList<OctaveData>> adds;
	private final int staves;
	
	static final class OctaveData
	{
		private int		add = 0;
		private int		startMeasure = 0;
		private int		startEdu = 0;
		private int		endMeasure = 0;
		private int		endEdu = 0;
		
		OctaveData(int add, int startMeasure, int startEdu, int endMeasure, int endEdu)
		{
			this.add = add;
			this.startMeasure = startMeasure;
			this.startEdu = startEdu;
			this.endMeasure = endMeasure;
			this.endEdu = endEdu;
		}
	}

	private final static String[] strs = {
	decodeString("".toCharArray()),
	decodeString("".toCharArray()),
	decodeString("".toCharArray()),
	decodeString("".toCharArray()),
	decodeString("".toCharArray())};
	
	OctaveAdd(int measureStaves)
	{
		staves = measureStaves;
		adds = new ArrayList<LinkedList<OctaveData>>(staves); 
		for (int i = 0; i < staves; ++i)
			adds.add(new LinkedList<OctaveData>());
	}
	
	void activate(int add, int staffNum, int curMeasure, int edu)
	{
		try
		{
			if (staffNum < 0 || staffNum >= staves)
				return;
			
			OctaveData od = new OctaveData(add, curMeasure, edu, 0, 0);
			adds.get(staffNum).add(od);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[0]);
		}
	}
	
	void bound(int staffNum, int startMeasure, int startEdu, int endMeasure, int endEdu)
	{
		try
		{
			if (staffNum < 0 || staffNum >= staves)
				return;
			
			for (OctaveData od : adds.get(staffNum))
			{
				if (od.startMeasure == startMeasure && od.startEdu == startEdu && od.endMeasure == 0)
				{
					od.endMeasure = endMeasure;
					od.endEdu = endEdu;
					return;
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[1]);
		}
	}
	
	int getAdd(int staffNum, int measureNum, int edu)
	{
		try
		{
			if (staffNum < 0 || staffNum >= staves)
				return 0;
	
			if (adds.get(staffNum).isEmpty())
				return 0;
			
			for (OctaveData od : adds.get(staffNum))
			{
				if (measureNum < od.startMeasure)
					continue;
				else if (od.endMeasure == 0)
				{
					if (measureNum > od.startMeasure || edu >= od.startEdu)
						return od.add;
				}
				else if (measureNum == od.startMeasure && measureNum < od.endMeasure)
				{
					if (edu >= od.startEdu)
						return od.add;
				}
				else if (measureNum == od.endMeasure && measureNum > od.startMeasure)
				{
					if (edu <= od.endEdu)
						return od.add;
				}
				else if (measureNum == od.startMeasure && measureNum == od.endMeasure)
				{
					if (edu >= od.startEdu && edu <= od.endEdu)
						return od.add;
				}
				else if (measureNum > od.startMeasure && measureNum < od.endMeasure)
				{
					return od.add;
				}
			}
			
			return 0;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[4]);
		}
	}
	
	void clearEndOfMeasure(int measureNum)
	{	
		try
		{
			for (int i = 0; i < staves; ++i)
			{
				Iterator<OctaveData> i2 = adds.get(i).iterator();
				while (i2.hasNext())
				{
					OctaveData od = i2.next();
					if (od.endMeasure > 0 && od.endMeasure <= measureNum)
						i2.remove();
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[3]);
		}
	}
	
	void clear()
	{	
		try
		{
			for (int i = 0; i < staves; ++i)
			{
				adds.get(i).clear();
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strs[2]);
		}
	}

	static private String decodeString(char[] c)
	{
		for (int i = 0; i < c.length; ++i)
		{
			int k = 0;
			switch (i % 5)
			{
				case 0:
					k = (int)'M';
					break;
				case 1:
					k = (int)'\u0003';
					break;
				case 2:
					k = (int)'r';
					break;
				case 3:
					k = (int)'6';
					break;
				default:
					k = (int)'\u0017';
					break;
			}
			c[i] ^= k;
		}
		return new String(c).intern();
	}

}
