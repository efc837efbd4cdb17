/*
 * Converts SystemC time values and units into whole nanoseconds.
 */
package de.talletec.pes.state.model;

public class SCConstants
{
	public static final String SC_ZERO_TIME = "SC_ZERO_TIME";
	
	/**
	 * Throws NumberFormatException for a non-integer value. Nonzero FS or PS results under 1
	 * become 1, fractions are truncated, unknown units count as seconds and overflow clamps.
	 * Example: 2500 SC_PS gives 2, 3 SC_SEC gives 2147483647.
	 */
	public static int getTimeUnits (String value, String unit)
	{
		// need to convert to ns
		int time = Integer.parseInt(value);
		double scaledTime = 0;
		if (time == 0)
		{
			scaledTime = 0;
		}
		else if (unit.equals("SC_FS"))
		{
			scaledTime = ((double) time) / 1000000 / 1;
			if (scaledTime < 1)
			{
				scaledTime = 1;
			}
		}
		else if (unit.equals("SC_PS"))
		{
			scaledTime = ((double) time) / 1000 / 1;
			if (scaledTime < 1)
			{
				scaledTime = 1;
			}
		}
		else if (unit.equals("SC_NS"))
		{
			scaledTime = ((double) time) / 1;
			if (scaledTime == 0)
			{
				scaledTime = 1;
			}
		}
		else if (unit.equals("SC_US"))
		{
			scaledTime = ((double) time) * 1000 / 1;
		}
		else if (unit.equals("SC_MS"))
		{
			scaledTime = ((double) time) * 1000000 / 1;
		}
		else
		{
			// SC_SEC
			scaledTime = ((double) time) * 1000000000 / 1;
		}
		
		if (scaledTime > Integer.MAX_VALUE)
		{
			scaledTime = Integer.MAX_VALUE;
		}
		return ((int) scaledTime);
	}
	
	/**
	 * Nanoseconds per unit for SC_US, SC_MS and SC_SEC, and 1 for every other unit.
	 */
	public static int getTimeFactor (String unit)
	{
		if (unit.equals("SC_US"))
		{
			return (1000);
		}
		else if (unit.equals("SC_MS"))
		{
			return (1000000);
		}
		else if (unit.equals("SC_SEC"))
		{
			return (1000000000);
		}
		else
		{
			return (1);
		}
	}
}
