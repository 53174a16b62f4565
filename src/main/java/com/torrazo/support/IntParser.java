/*
 * Parses a decimal int from a string into a holder and reports whether parsing worked.
 */
package com.torrazo.support;

public class IntParser {

	public static boolean parseInto(String s, com.prirara.java.elemnts.Holder<Integer> holder)
	{
		int val=0;
		boolean parsed=false;
		try {
			val=Integer.parseInt(s);
			parsed=true;
		}
		catch(NumberFormatException e)
		{
			//not an integer
		}
		// Runs on failure too, so a bad or null string leaves the holder at 0, not its old value.
		holder.value=val;
		return parsed;
	}
}
