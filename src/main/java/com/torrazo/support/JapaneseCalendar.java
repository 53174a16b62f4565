/*
 * Converts Gregorian dates to Japanese era names and era years, and parses an era name from a date
 * string back to the era's start year. Two parallel static tables drive it: eraNames holds a short
 * name, a second short name and a long name, and eraStartTable holds the era's first year, month,
 * day and day of year. Slot 0 is a fallback, slots 1 to 4 are built in, and loadEraTable fills the
 * slots from 5 up. eraCount marks how many slots the lookups use. Because these tables are static,
 * loadEraTable changes the results of every later call.
 */
package com.torrazo.support;

public class JapaneseCalendar
{
	/**
	 * Number of table rows in use; lookups start from row eraCount - 1 and work down.
	 */
	private static int eraCount = 5;
	private static String[] weekdayNames = {"   ", "日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日"};
	private static String[] monthNames = {"", " 1月", " 2月", " 3月", " 4月", " 5月", " 6月", " 7月", " 8月", " 9月", "10月", "11月", "12月" };
	
	private static String[][] eraNames =
	{
		{"?", "?", "????"},
		{"M", "m", "明治"},
		{"T", "t", "大正"},
		{"S", "s", "昭和"},
		{"H", "h", "平成"},
		{"?", "?", "？？"},
		{"?", "?", "？？"},
		{"?", "?", "？？"}
	};
	/**
	 * Row 0 starts in year 1 with day of year 1, so the downward search stops there for any year
	 * of 1 or more.
	 */
	private static int[][] eraStartTable =
	{
		{1,    1,  1,  1}, //missing date
		{1868, 9,  8,  252},
		{1912, 6,  30, 212},
		{1926, 12, 25, 359},
		{1989, 1,  8,  8},
		{0,0,0,0}, {0,0,0,0}, {0,0,0,0},
	};

	public static String[] getWeekdayNames()
	{
		return weekdayNames;
	}
	
	/**
	 * Values outside 0 to 7 fall back to the placeholder in entry 0.
	 */
	public static String getWeekdayName(int weekday)
	{
		if (weekday < 0 || 7 < weekday)
		{
			weekday = 0;
		}
		return weekdayNames[weekday];
	}
	
	public static String getMonthName(int month)
	{
		if (month < 0 || 12 < month)
		{
			month = 0;
		}
		return monthNames[month];
	}
	
	/**
	 * Returns 0 for a non-positive year or day of year. Example: year 1989, day 5 first stops at
	 * the row starting 1989, but 5 is before its start day 8, so the previous row (1926) is used:
	 * 1989 - 1926 + 1 = 64.
	 */
	public static int getYearInEra(int year, int yearDay)
	{
		int idx;
		int ret_year = 0;
		
		if (year >= 1 && yearDay >= 1)
		{
			for (idx = eraCount-1; year < eraStartTable[idx][0]; idx--);

			// Before the start day of the era in its first year, the date still belongs to the previous era
			if (year == eraStartTable[idx][0] && yearDay < eraStartTable[idx][3])
			{
				idx--;
			}
			ret_year = year - eraStartTable[idx][0] + 1;
		}
		return ret_year;
	}
	
	public static String getEraName(int year, int yearDay, boolean longForm)
	{
		int idx;
		
		if (year >= 1 && yearDay >= 1)
		{
			for (idx = eraCount-1; year < eraStartTable[idx][0]; idx--);
			if (year == eraStartTable[idx][0] && yearDay < eraStartTable[idx][3])
			{
				idx--;
			}
		}
		else
		{
			// Invalid input picks row 0, the unknown-era placeholder.
			idx = 0;
		}
		return longForm ? eraNames[idx][2] : eraNames[idx][0];
	}
	
	/**
	 * A one-character part is matched against either short name; a longer part is compared with
	 * the width-trimmed long name. Returns 0 when nothing matches, except 1 when the name starts
	 * with a space or '?'.
	 */
	private static int getEraStartYear(String eraName, int eraPartLen)
	{
		int year;
		int idx;
		String dispName;

		year = 0;
		idx = eraCount - 1;
		dispName = eraName;

		if (eraPartLen > 0)
		{
			if (eraPartLen > 1)
			{
				dispName = TextWidth.leftByWidth(dispName, eraPartLen);
			}
			while (idx > 0 &&
				   (eraPartLen == 1 ? 
					!dispName.equals(eraNames[idx][0]) &&
					!dispName.equals(eraNames[idx][1])
											:
					eraPartLen <= 1 || 
					!dispName.equals(TextWidth.leftByWidth(eraNames[idx][2], eraPartLen))))
			{
				idx--;
			}
		}
		if (idx > 0)
		{
			year = eraStartTable[idx][0];
		}
		else
		{
			dispName = dispName.substring(0,1);
			if (dispName.equals(" ") || dispName.equals("?"))
				year = 1;
		}

		return year;
	}
	
	/**
	 * Walks the format and the date string together to find where an era marker sits. A
	 * double-width character in the date against a single-width format character uses two format
	 * positions, so i keeps the offset. Returns a one or two character slice, or null when the
	 * format has no marker.
	 */
	private static String extractEraPart(String eraName, String format, int start)
	{
	    int  i;
	    int  eraPartLen;

	    i = 0;
	    while (start + i < format.length())
	    {
	        if (format.charAt(start + i) == '\u0017' )
	        {
	            eraPartLen = 1;
	        }
	        else if (format.charAt(start + i) == '\u0018')
	        {
	            eraPartLen = 1;
	        }
	        else if (format.charAt(start + i) == '\u0019')
	        {
	            eraPartLen = 2;
	        }
	        else
	        {
	            if (start < eraName.length())
	            {
	                if (!TextWidth.isSingleWidthChar(eraName.charAt(start)) &&
	                         TextWidth.isSingleWidthChar(format.charAt(start + i)))
	                {
	                    i++;
	                }
	            }
	            start++;
	            continue;
	        }
	        return eraName.substring(start, start + eraPartLen);
	    }
	    return null;
	}
	
	/**
	 * Returns a marker code of 1, 2 or 4 for the first marker found, or 0 when the format has
	 * none.
	 */
	private static int findEraMarker(String format, int start)
	{
	    int pos = 0;
	    
	    for ( ; start < format.length(); start++ )
	    {
	        if (format.charAt(start) == '\u0017')
	        {
	            pos = 1;
	        }
	        else if (format.charAt(start) == '\u0018')
	        {
	            pos = 2;
	        }
	        else if (format.charAt(start) == '\u0019')
	        {
	            pos = 4;
	        }
	        if (pos > 0)
	        {
	            break;
	        }
	    }
	    return pos;
	}
	
	/**
	 * Returns 0 when the format has no era marker or the name matches no era.
	 */
	public static int parseEraYear(String sdate, String format)
	{
		int year;
	    int pos;
	    String eraPart;

	    year = 0;
	    // Parse era name and determine era start year
	    eraPart = extractEraPart(sdate, format, 0);
	    if (eraPart != null)
	    {
	        pos = findEraMarker(format, 0);
	        if (pos != 0)
	        {
	            year = getEraStartYear(eraPart, pos);
	        }
	    }

	    return year;
	}
	
	/**
	 * Expects ";"-separated entries of "year/month/day,dayOfYear,names", where the first two name
	 * characters become the two short names and the rest the long name. Malformed entries are
	 * skipped.
	 */
	public static void loadEraTable(String eraTable)
	{
		int idx;
		int idx2;
		String[] eraSegment;
		String segment;
		String[] eraFields;
		String[] eraStart;
		String name;
		
		eraCount = 5; // the extra eras follow the built-in ones
		eraSegment = eraTable.split(";");
		for (idx = 0; idx < eraSegment.length; idx++)
		{
			segment = eraSegment[idx];
			if (segment.length() <= 0)
			{
				continue;
			}
			segment = eraSegment[idx];
			eraFields = segment.split(",");
			if (eraFields.length != 3 || eraFields[0].length() <= 0 ||
										eraFields[1].length() <= 0 ||
										eraFields[2].length() <= 0)
			{
				continue;
			}
			name = eraFields[0];
			eraStart = name.split("/");
			if (eraStart.length != 3 || eraStart[0].length() <= 0 ||
										eraStart[1].length() <= 0 ||
										eraStart[2].length() <= 0)
			{
				continue;
			}
			name = eraFields[2]; // short name, lower-case short name, then the long era name

			// Only the free slots after the built-in eras can be filled, so extra entries are
			// dropped.
			if (eraCount >= eraNames.length)
			{
				break;
			}
			eraNames[eraCount][0] = name.substring(0,1);
			eraNames[eraCount][1] = name.substring(1,2);
			eraNames[eraCount][2] = name.substring(2);
			for (idx2 = 0; idx2 < 3; idx2++)
			{
				eraStartTable[eraCount][idx2] = Integer.parseInt(eraStart[idx2]); 
			}
			eraStartTable[eraCount][3] = Integer.parseInt(eraFields[1]);

			eraCount++;
		}
	}
}
