package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.DateUtils;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.StringUtils;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.support.TextWidth;
import com.torrazo.support.StringSegments;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.management.data.NumericValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses field values according to their pictures.
 */
public class FieldFormatter {  

	private static FieldFormatter instance;
	/**
	 * Stays 0 until setSeparatorChar is called; the parsers compare input chars against it.
	 */
	private int separatorChar;              	// mask separator char
    private com.torrazo.unipaas.management.scan.CharSource calendar = com.torrazo.unipaas.ClientManager.getEnvSettings(); // environment settings holding the calendar definition

	/**
	 * The calendar settings are read when an instance is built, so after reset the next
	 * getInstance starts with the current settings.
	 */
	public  static void reset() {
		if (instance != null) {
			instance = null;
		}
	}
	
	public static FieldFormatter getInstance() {
	    if(instance == null) {
	        synchronized(FieldFormatter.class){
	            if(instance == null) {
	                instance = new FieldFormatter();
	            }
	        }
	    }
	    
		return instance;
	}	
	private FieldFormatter() {
	}

	
	/**
	 * Creates new DateParts instance
	 * @return
	 */
	public final DateParts createDateParts() {
	    return new DateParts();
	}
	
	/**
	 * Creates new TimeParts instance
	 * @return
	 */
	public final TimeParts createTimeParts() {
	    return new TimeParts();
	}

	/* **********************************************************************
	/* Formatting methods
	/* **********************************************************************
	 */

	public final String formatField(String str, String fieldSubfield, Picture picture, int dbref, boolean fillCharField){
	    return formatFieldBool(str, fieldSubfield, picture, false, dbref, fillCharField);
	}
	
	public final String formatFieldBool(String str, String fieldSubfield, Picture picture, boolean blankIfZero, int vref, boolean withMask){
	    return formatFieldFull(str, fieldSubfield, picture, blankIfZero, vref, false, withMask);
	}
	
	/** 
	 * Format the field. Value can contain one or more characters.
	 * 
	 * @param str
	 * @param fieldSubfield when a subfield the value is "index", otherwise
	 *            ':fieldName' or ':fieldName,fieldType' should be passed.
	 * @param pic
	 * @param blankIfZero
	 * @param vref
	 * @param applyCase if true then the letter-case indications of the mask are applied
	 * @param withMask
	 * @return
	 */
	public final String formatFieldFull(String str, String fieldSubfield, Picture pic, 
			boolean blankIfZero, int vref, boolean applyCase, boolean withMask) 
	{
		String s;
		String fDate = null;
		int i;
		
		if (fieldSubfield == null)
			fDate =  "";
		else
			fDate = fieldSubfield;
		
		switch (pic.getType()) {
			case ALPHA:
			case UNICODE:
				s = formatAlpha(str, pic, fDate, blankIfZero, applyCase);
				break;
			
			case NUMERIC:
				s = formatNumeric(str, pic);
				i = pic.getLiteralLength();
				// A NUMERIC picture with literals keeps its padded layout when withMask is set;
				// otherwise leading spaces are trimmed.
				if (i!=0 && withMask) {
					break;
				}
				s = StringUtils.trimLeadingSpaces(s); 
				break;
			
			case DATE:
				s = formatDate(str, pic, vref, withMask);
				break;
			
			case TIME:
				// TIME values go through formatDateString, which formats seconds with the time
				// mask.
				s = formatDateString(str, pic, withMask);
				break;
			
			case BOOLEAN:
				s = formatBoolean(str, pic, fDate);
				break;
			
			case BLOB_VECTOR:
				s = str;
				break;
				
			case BLOB:
				s = com.torrazo.unipaas.management.data.BlobType.decodeBlob(str);
				break;
				
			default:
				s = "";
				break;
		}
		return s;
	}

	/**
	 * Formats source string by picture mask. For alpha pictures only the characters
	 * that stand at the mask's placeholders are kept.
	 * 
	 * @param str
	 * @param fieldSubfield
	 * @return
	 */
	public final String formatFieldChar(String str, String fieldSubfield, Picture picture, int dbref, char fill_char) {
		String result = "";
		
		switch (picture.getType()) {
			case ALPHA:
			case UNICODE:
				result = formatCharsByMask(str, picture);
				break;
			
			case NUMERIC:
				int i = str.length(); // removing trailing spaces
				// Trailing spaces and places the picture marks as filled are dropped before
				// conversion.
				while (i > 0 && (picture.isFilled(i-1) || str.charAt(i-1) == ' ')) {
					i--;	
				}
				if (str.length() > i) {
					str = str.substring(0, i);
				}
				// For blank-if-zero pictures a negative value loses its leading spaces, so the
				// sign comes first.
				result = formatDateValue(picture.getBlankIfZero() && str.trim().startsWith("-") ? StringUtils.trimLeadingSpaces(str) : str, picture, dbref);
				break;
			
			case DATE:
				result = formatDateValueAlt(str, picture, dbref);
				break;
			
			case TIME:
				result = formatTrimmed(str, picture);
				break;
			
			case BOOLEAN:
				result = formatBooleanValue(str, picture, fieldSubfield); 
				break;
			
			case BLOB:
				result = com.torrazo.unipaas.management.data.BlobType.encodeBlob(str, fill_char);
				break;
			
			default:
				break;
		}
		
		return result;
	}

	/*
	 * Method accepts numeric string without sign,decimal mark. Then formats it.
	 */
	private String formatNumeric(String str, Picture picture) {
		return new com.torrazo.unipaas.management.data.NumericValue(str).toDisplayValue(picture);
	}
	
	private String formatAlpha(String str, Picture picture, String fieldSubfield, boolean blankIfZero, boolean applyCase) {
		String s;
		String mask;
		int i, j;
		
		j = picture.getOutputLength();
		mask = picture.getBuffer();

		// With literals in the mask the value is merged into it. Otherwise the value is cut to the
		// output length, measured by display width in multi-byte alpha mode.
		if(picture.getLiteralLength() > 0)
			s = fillMaskWithCase(mask.toCharArray(), j, str.toCharArray(), picture.isAlpha(), applyCase);
		else if (TextWidth.isMultiByte() && picture.isAlpha()) {
				int dw = TextWidth.displayWidth(str);
				s = TextWidth.leftByWidth(str, j <= dw ? j : dw);
			} else {
				i = j > str.length() ? str.length() : j;
				if (applyCase) {
					s = fillMaskWithCase(mask.toCharArray(), j, str.toCharArray(), picture.isAlpha(), applyCase);
				} else {
					s = str.substring(0, i);
				}
			}
		

		// Subfield labels are resolved when blankIfZero is set, or when a subfield is given and
		// the value is shorter than the output length.
		if (blankIfZero || (fieldSubfield != null && fieldSubfield.length() > 0 && s.length() < j)) {
			ValidationDetails details = new ValidationDetails(fieldSubfield);
			ArrayList<String> pairs = details.getPairs();
			ArrayList<String> items = details.getItems();
			
			if (pairs != null || items != null) {
				s = resolveLabel(pairs, items, s);
			} 
		}
		return s;
	}
	
	private char applyCase(char mchar, char maskChar) {
		if (maskChar == 2) {
			mchar = Character.toUpperCase(mchar);
		} else if (maskChar == 3) {
				mchar = Character.toLowerCase(mchar);
		}
		return mchar;
	}
	
	private String fillMask(char mask[], int masklen, char newstr[], boolean isAlpha) 
	{
		return fillMaskWithCase(mask, masklen, newstr, isAlpha, false);
	}
	
	private String fillMaskWithCase(char mask[], int masklen, char newstr[], boolean isAlpha, boolean applyCase)
	{
		int msi, tmps_si; 
		char tmpstr[];
		String result;
		
		// Mask chars up to 0x1f are placeholders filled from newstr in order, and other chars are
		// copied as literals. Placeholders past the end of newstr get spaces. With applyCase,
		// placeholder code 2 upper-cases and 3 lower-cases.
		tmpstr = new char[masklen];
		
		if (isAlpha && TextWidth.isMultiByte()) {
			int i;
			tmps_si = 0;	// index of the next char to be set in the formatted string
			msi = 0;	// index of the next char to be used from the passed string
			for (i=0; i<masklen && tmps_si < masklen;i++) {
				if (mask[i] <= 0x1f) {
					if (msi < newstr.length) {
						if (!TextWidth.isSingleWidthChar(newstr[msi])) {
							// a double width char takes two placeholders of the mask
							if (i+1 < masklen) {
								if (mask[i+1] <= 0x1f) {
									if (applyCase) {
										tmpstr[tmps_si++] = applyCase(newstr[msi++], mask[i+1]);
									} else {
										tmpstr[tmps_si++] = newstr[msi++];
									}
									i++; // skip the second placeholder
								} else {
									// If the next mask place is a literal or the mask ends, a
									// space is written and the double-width char waits for the
									// next placeholder.
									tmpstr[tmps_si++] = ' ';
								}
							} else {
								tmpstr[tmps_si++] = ' ';
							}
						} else {
							if (applyCase) {
								tmpstr[tmps_si++] = applyCase(newstr[msi++], mask[i]);
							} else {
								tmpstr[tmps_si++] = newstr[msi++];
							}
						}
					} else {
						tmpstr[tmps_si++] = ' ';		// Filled by a space
					}
				} else {
					tmpstr[tmps_si++] = mask[i];
				}
			}
			
			// A double-width char fills two placeholders but only one array slot, so the result is
			// cut to the slots used.
			result = new String(tmpstr).substring(0, tmps_si);
		} else {
			int maskIndex;
			
			msi = 0;	// index of the next char to be used from the passed string
			for (maskIndex=0; maskIndex < masklen; maskIndex++) { 
				if (mask[maskIndex] <= 0x1f) {
					if (msi < newstr.length) {
						tmpstr[maskIndex] = newstr[msi];
						if (applyCase) {
							tmpstr[maskIndex] = applyCase(newstr[msi], mask[maskIndex]);
						} else {
							tmpstr[maskIndex] = newstr[msi];
						}
						msi++;
					} else {
						tmpstr[maskIndex] = ' ';		// Filled by a space
					}
				} else {
					tmpstr[maskIndex] = mask[maskIndex];
				}
			}
			
			result = new String(tmpstr);
		}
		
		return result;
	}
	    
	
	/*
	 * This function is used to format numbers as dates.
	 *       
	 *       Entries:
	 *               newnum -        The source number, which is an index of a date
	 *                               starting with January 1, 0001, which is 1.
	 *               picture -       The mask data defining a picture.
	 * 
	 * Return the formatted date.
	 *
	 */
	public String formatDate(String newnum, Picture picture, int dbref, boolean withMask) {
		return formatWithPattern(picture.getBuffer(), picture.getOutputLength(), 
				new com.torrazo.unipaas.management.data.NumericValue(newnum).toInt(), picture, 
				withMask, false, dbref);
	}	
	
	/**
	 * Formats serial dateIndex into dataMask, where chars below 0x20 are field codes and the rest
	 * are literals. The output is all '*' when the picture needs more places than maskSize. For a
	 * zero date, suppressZero true suppresses each field and keeps the literals; false fills the
	 * whole output with the suppress char.
	 */
	protected final String formatWithPattern(String dataMask, int maskSize, int dateIndex, Picture pPicture, boolean suppressZero, boolean skipEraOffset, 
			int dbref) 
	{
		char newMask[] = dataMask.toCharArray();

		String output;

		if (pPicture.getOutputLength() > maskSize) {
			for (int i = 0; i < maskSize; i++) {
				newMask[i] = '*';
			}
			output = new String(newMask);
		} else {
			int maskLeft = pPicture.getOutputLength();

			if (pPicture.getZeroSuppressed() && dateIndex == 0 && !suppressZero) {
				for (int i = 0; i < maskLeft; i++) {
					newMask[i] = pPicture.getSuppressChar();
				}
				output = new String(newMask);
			} else if (pPicture.getHidden() && (dateIndex == 0 || dateIndex == 1000000000)) {
				for (int i = 0; i < maskLeft; i++) {
					newMask[i] = ' ';
				}
				output = new String(newMask);
			} else {
				DateParts dateParts = new DateParts(0, 0, 0, 0, 0);
				computeDateParts(dateParts, dateIndex, skipEraOffset, dbref);

				int year = dateParts.year;
				int month = dateParts.month;
				int day = dateParts.day;
				int dayOfYear = dateParts.dayOfYear;
				int weekday = dateParts.weekday;
				int maski = 0;
				// When a name is shorter than its placeholder run, the rest of the mask is shifted
				// left and outputEnd is lowered. Everything past outputEnd is blanked at the end.
				int outputEnd = maskLeft;	// end of the meaningful part of the output

				while (maskLeft > 0) {
					switch (newMask[maski]) {	
					case 0x0005:	// 2 digit year
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 2);
						} else {
							// writeNumber keeps the low digits, so year 1996 in two places shows
							// "96".
							writeNumber(newMask, maski, 2, year, '0');
						}
						maski += 2;
						maskLeft -= 2;
						continue;

					case 0x0006:	// 4 digit year
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 4);
						} else {
							writeNumber(newMask, maski, 4, year, '0');
						}
						maski += 4;
						maskLeft -= 4;
						continue;

					case 0x0007:	// month number
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 2);
						} else {
							writeNumber(newMask, maski, 2, month, '0');
						}
						maski += 2;
						maskLeft -= 2;
						continue;

					// Generate month name
					case 0x0008: {
						// Month names are indexed by the 1-based month, the same indexing
						// matchCalendarPart uses when it searches from index 1.
						char[] monthName = StringSegments.segmentsOf(com.torrazo.unipaas.ClientEventHub.formatLabel(com.torrazo.support.LabelKeys.MONTH_NAMES))[month].toCharArray();
						CharSpan span = new CharSpan(newMask, maski, maskLeft);
						// copyChars returns the places the name left unused. Example: a 9-place
						// run filled with "MAY" and trimmed writes 3 chars, shifts the rest of the
						// mask left by 6 and lowers outputEnd by 6.
						outputEnd -= (int) copyChars(span, monthName, pPicture.getTimeFlag());
						maski = span.offset;
						maskLeft = span.length;
						continue;
					}

					case 0x0009:	// day of month
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 2);
						} else {
							writeNumber(newMask, maski, 2, day, '0');
						}
						maski += 2;
						maskLeft -= 2;
						continue;

					case 0x000A:	// day of year
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 3);
						} else {
							writeNumber(newMask, maski, 3, dayOfYear, '0');
						}
						maski += 3;
						maskLeft -= 3;
						continue;

					// Generate day-num (03rd, 15th, ...)
					case 0x000B: {
						// The ordinal field always spans 4 mask places. With trimming, a one-digit
						// day uses 3 ("5th"), so maski moves 3, maskLeft drops 4 and outputEnd
						// drops 1.
						int written = writeOrdinalSuffix(day, newMask, maski, maskLeft, pPicture.getTimeFlag());
						maski += written;
						maskLeft -= 4;
						outputEnd += written - 4;
						continue;
					}

					case 0x000C:	// day of week number
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 1);
						} else {
							writeNumber(newMask, maski, 1, weekday, '0');
						}
						maski++;
						maskLeft--;
						continue;

					// Generate day name (MONDAY, ...)
					case 0x000D: {
						// Day names are indexed by weekday 1..7 from computeDateParts.
						char[] dayName = StringSegments.altSegmentsOf(com.torrazo.unipaas.ClientEventHub.formatLabel(com.torrazo.support.LabelKeys.DAY_NAMES))[weekday].toCharArray();
						CharSpan span = new CharSpan(newMask, maski, maskLeft);
						outputEnd -= (int) copyChars(span, dayName, pPicture.getTimeFlag());
						maski = span.offset;
						maskLeft = span.length;
						continue;
					}

					case 0x0017:
					case 0x0018:
					case 0x0019: {	// Japanese era names
						char[] eraName = newMask[maski] == 0x0017 ? JapaneseCalendar.getEraName(year, dayOfYear, false).toCharArray()
								: JapaneseCalendar.getEraName(year, dayOfYear, true).toCharArray();
						CharSpan span = new CharSpan(newMask, maski, maskLeft);
						// Era names are placed by display width and can change the array length,
						// so newMask is rebuilt from the returned string instead of being written
						// in place.
						String japEra = insertChars(null, span, new String(eraName), outputEnd);
						newMask = new char[japEra.length()];
						for (int ern = 0; ern < japEra.length(); ern++)
							newMask[ern] = japEra.charAt(ern);
						maski = span.offset;
						maskLeft = span.length;
						continue;
					}

					case 0x001A:	// year in the Japanese era
						if (pPicture.getZeroSuppressed() && dateIndex == 0 && suppressZero) {
							fillChar(newMask, maski, pPicture.getSuppressChar(), 2);
						} else {
							writeNumber(newMask, maski, 2, JapaneseCalendar.getYearInEra(year, dayOfYear), '0');
						}
						maski += 2;
						maskLeft -= 2;
						continue;
						
					case 0x001B: {	// Japanese day of week
						char[] szDayOfWeek = JapaneseCalendar.getWeekdayName(weekday).toCharArray();
						CharSpan span = new CharSpan(newMask, maski, maskLeft);
						String dayOfWeek = insertChars(null, span, new String(szDayOfWeek), outputEnd);
						newMask = new char[dayOfWeek.length()];
						for (int ern = 0; ern < dayOfWeek.length(); ern++)
							newMask[ern] = dayOfWeek.charAt(ern);
						maski = span.offset;
						maskLeft = span.length;
						continue;
					}

					default:
						maski++;
						maskLeft--;
						continue;
					}
				}

				// Blanks what the leftward shifts left behind past outputEnd.
				if (outputEnd < newMask.length) {
					fillChar(newMask, outputEnd, ' ', newMask.length - outputEnd);
				}

				output = new String(newMask);
			}
		}

		return output;
	}
	
	/***
	 * Compute date parts and fill in <code>dateParts</code> object.
	 */
	public final void computeDateParts(DateParts dateParts, int dateIndex, boolean skipEraOffset,  int dbref) {
		// Splits a serial day number (year 1 day 1 is 1) into year, 1-based month, day, day of
		// year and weekday by running the cycle arithmetic of dateToSerial backwards. Zero or
		// negative serials give all-zero parts.
		int yearsInCycle = 3;
		boolean isLeapYear = false;
		if (dateIndex <= 0) {
			dateParts.day = 0;
			dateParts.dayOfYear = 0;
			dateParts.weekday = 0;
			dateParts.year = 0;
			dateParts.month = 0;
		} else {
			// Weekday is 1..7: serial 1 gives 2, serial 6 gives 7 and serial 7 gives 1.
			int dayOfWeek = dateIndex % 7 + 1;

			int days = dateIndex - 1;
			// 146097, 36524 and 1461 are the days in 400, 100 and 4 Gregorian years. Example:
			// serial 146098 leaves days 146097, one full 400-year cycle, so the year is 401.
			int cycles400 = days / 146097;		// complete 400 years cycles
			days = days - 146097 * cycles400;
			int cycles100 = days / 36524;
			// The last day of a 400-year cycle (days 146096) divides to 4 centuries. Capping at 3
			// keeps it in the fourth century, where it becomes day 366 of the leap year 400.
			if (cycles100 > 3)
				cycles100 = 3;
			days = days - 36524 * cycles100;
			int cycles4 = days / 1461;
			days = days - cycles4 * 1461;
			int years = days / 365;
			// Likewise the last day of a 4-year cycle (days 1460) divides to 4 years. yearsInCycle
			// then keeps its start value 3, so the day becomes day 366 of that cycle's leap year.
			if (years <= 3)
				yearsInCycle = years;
			int epoch = days - yearsInCycle * 365;	// zero based day of year
			int year = cycles100 * 100 + cycles400 * 400 + cycles4 * 4 + yearsInCycle + 1;

			// check leap year 
			if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
				isLeapYear = true;
			
			// The leap-year test above uses the unshifted year. The 543 shift only changes the
			// reported year, when the calendar char at dbref is 'B' and skipEraOffset is false.
			if (!skipEraOffset && calendar.charAt(dbref) == 'B') {
				year += 543;
			}
			
			// epoch / 31 + 1 is a first guess of the month. Comparing epoch with the table's month
			// start either moves on one month or keeps the guess. Leap years add one day to the
			// starts of months after February.
			int month = epoch / 31 + 1;
			int monthStart = com.torrazo.support.MonthLengths.DAYS_BEFORE_MONTH[month];
			if (isLeapYear && month > 1)
				monthStart++;

			if (epoch >= monthStart)
				month++;
			else {
				monthStart = com.torrazo.support.MonthLengths.DAYS_BEFORE_MONTH[month - 1];
				if (isLeapYear && month > 2)
					monthStart++;
			}

			dateParts.year = year;
			dateParts.month = month;
			dateParts.day = epoch - monthStart + 1;
			dateParts.dayOfYear = epoch + 1;
			dateParts.weekday = dayOfWeek;
		}
	}
	
	
	/**
	 * Converts int to chars and writes it to newMask ending at <code>startIndex + wrtlen</code>.
	 * 
	 * @param newMask String buffer
	 * @param startIndex Output newMask from this position
	 * @param wrtlen Number of free spaces to write 
	 * @param convertedNum number
	 * @param align 0 - left aligned, other - padding char
	 */
	private int writeNumber(char[] newMask, int startIndex, int wrtlen, int convertedNum, char align) {
		// Writes digits right to left into the wrtlen places from startIndex. Higher digits that
		// don't fit are dropped, and a '-' is written only if a place is left. Example: 7 in 2
		// places with '0' gives "07".
		int i = 0;
		int myTmp = 0;

		boolean minus = (convertedNum < 0);

		if (wrtlen > 0) {
			int value = Math.abs(convertedNum);
			myTmp = wrtlen;
			do {
				myTmp--;
				newMask[startIndex + myTmp] = (char) (value % 10 + 48);
				value = value / 10;
			} while ((myTmp > 0) && (value != 0));

			if (minus && myTmp > 0) {
				myTmp--;
				newMask[startIndex + myTmp] = '-';
			}

			return alignPadded(newMask, startIndex, wrtlen, myTmp, (int) align);
		}
		
		return i;
	}

	/**
	 * Aligns the number written into newMask: left-aligns it when <code>align</code> is 0,
	 * otherwise fills the free leading places with <code>align</code>.
	 * @param newMask
	 * @param startIndex
	 * @param maxLen
	 * @param curLen
	 * @param align
	 */
	private int alignPadded(char[] newMask, int startIndex, int maxLen, int curLen, int align) {
		if (align == 0) {	// Left-aligned
			maxLen -= curLen;
			if (maxLen > 0 && curLen > 0) {
				copyRange(newMask, startIndex, newMask, curLen, maxLen);
				fillChar(newMask, startIndex + maxLen, ' ', curLen);
			}
		} else if (curLen > 0) {
			// A nonzero align fills the curLen free leading places, e.g. '0' turns " 7" into "07".
			fillChar(newMask, startIndex, (char)align, curLen);
		}

		return maxLen;
	}

	
	/**
	 * Copies <code>chars</code> to <code>dest.chars</code>. Set value for <code>dest.offset</code> and <code>dest.length</code>
	 * @param dest Destination {@link CharSpan} 
	 * @param chars Source array 
	 * @param trimBlanks true to drop the trailing blanks of <code>chars</code>
	 * @return number of places left unused
	 */
	private long copyChars(CharSpan dest, char[] chars, boolean trimBlanks) {
		// width is the length of the placeholder run at dest.offset. At most width chars of the
		// name are copied, fewer when trailing blanks are trimmed.
		int width = countRun(dest.chars, dest.offset, (long) dest.length);
		int tot_bytes = Math.min(trimBlanks ? trimTrailingBlanks(chars, 0, width) : width, dest.length);
		copyRange(dest.chars, dest.offset, chars, 0, tot_bytes);
		dest.offset += tot_bytes;
		dest.length -= width;
		int diff = width - tot_bytes;
		if (diff != 0) {
			// Moves the rest of the mask left over the unused places. copyRange copies forward,
			// which suits a leftward move.
			copyRange(dest.chars, dest.offset, dest.chars, dest.offset + diff, dest.length);
		}
		return diff;
	}

	private String insertChars(String dataMask, CharSpan dest, String insertedChars, int leadingSpaces) {

		int width = countRun(dest.chars, dest.offset, (long) dest.length);
		
		// Position and width are display widths, so a double-width name fills a run of
		// single-width placeholders. dest.offset then advances by the inserted char count, not by
		// its width.
		int startBytePos = TextWidth.displayWidth(new String(dest.chars).substring(0, dest.offset)); // The position in the data to replace
		
		insertedChars = TextWidth.leftByWidth(insertedChars, width);
		String newStr = TextWidth.replaceWidth(new String(dest.chars), insertedChars, startBytePos + 1, width);

		int oldOffset = dest.offset;
		dest.offset = insertedChars.length() + oldOffset;
		dest.length -= width;
		leadingSpaces = leadingSpaces - width;
		return newStr;
	}

	/**
	* This function compute the number of characters of a run (of equal chars).   
	*/
	private int countRun(char[] newMask, int offset, long length) {
		// The result is always at least 1; it stops after length chars or at the first differing
		// char.
		char value = newMask[offset];
		int answ = 1;
		for (int j = offset + 1; answ < length && newMask[j] == value; j++, answ++) {
		}
		return answ;
	}

	/**
	 * Writes number <code>number</code> followed by its ordinal suffix (st, nd, rd, th)
	 * @param number Integer number
	 * @param newMask Output array
	 * @param startIndex Array position to write to
	 * @param maskSize Maximum size of the output
	 * @param trimBlanks if true a one digit number is written without a leading space
	 * @return number of places used
	 */
	private int writeOrdinalSuffix(int number, char[] newMask, int startIndex, int maskSize, boolean trimBlanks) {
		// Returns the places used: 4, or 3 for a one-digit number when trimBlanks drops the
		// leading space. With trimming, the mask after startIndex first moves left one place;
		// without it, 5 is written as " 5th".
		int offsetAdjustment = 4;
		int index;
		if (number > 9) {
			writeNumber(newMask, startIndex, 2, number, '\0');
			index = startIndex + 2;
		} else {
			int numberIndex;
			if (trimBlanks) {
				copyRange(newMask, startIndex, newMask, startIndex + 1, maskSize - 1);
				offsetAdjustment = 3;
				numberIndex = startIndex;
			} else {
				numberIndex = startIndex + 1;
				newMask[startIndex] = ' ';
			}
			writeNumber(newMask, numberIndex, 1, number, '\0');
			index = numberIndex + 1;
		}

		char postfix[];

		// 11, 12 and 13 fall to the default and get "th".
		switch (number) {
		case 1:
		case 21:
		case 31:
			postfix = "st".toCharArray();
			break;

		case 2:
		case 22:
			postfix = "nd".toCharArray();
			break;

		case 3:
		case 23:
			postfix = "rd".toCharArray();
			break;

		default:
			postfix = "th".toCharArray();
			break;
		}

		newMask[index++] = postfix[0];
		newMask[index] = postfix[1];

		return offsetAdjustment;
	}

	public String formatDateString(String newnum, Picture picture, boolean withMask) {
		return formatTimePattern(picture.getBuffer(), picture.getOutputLength(),
				new com.torrazo.unipaas.management.data.NumericValue(newnum).toInt(), picture,
				withMask, false);
	}	
	
	private String formatTimePattern(String dataMask, int maskSize, int timeValue, Picture pPicture, boolean suppressZero, boolean withMilliseconds) {
		int ms = 0;
		char newMask[] = dataMask.toCharArray();

		TimeParts timeParts = new TimeParts(0, 0, 0);

		// Example: 3725123 with milliseconds splits into 3725 seconds and 123 ms.
		if (withMilliseconds) {
			int secs = timeValue / 1000;
			ms = timeValue - secs * 1000;
			timeValue = secs;
		}

		splitSeconds(timeParts, timeValue);
		int hours = timeParts.hours;
		int minutes = timeParts.minutes;
		int seconds = timeParts.seconds;

		String output;
		if (pPicture.getOutputLength() > maskSize) {
			fillChar(newMask, 0, '*', maskSize);
			output = new String(newMask);
		} else if (pPicture.getZeroSuppressed() && (timeValue == 0) && (!withMilliseconds || ms == 0)) {
			// With suppressZero only the placeholder places are replaced, so literals such as ':'
			// remain; otherwise the whole output becomes the suppress char.
			if (suppressZero) {
				for (int i = 0; i < pPicture.getOutputLength(); i++) {
					if (newMask[i] <= 0x001f) {
						newMask[i] = pPicture.getSuppressChar();
					}
				}
				output = new String(newMask);
			} else {
				fillChar(newMask, 0, pPicture.getSuppressChar(), pPicture.getOutputLength());
				output = new String(newMask);
			}
		} else {
			int i = 0;
			int outputLength = pPicture.getOutputLength();

			// Hours are written after the scan, since an am/pm code later in the mask changes the
			// value shown. Only the last hours placeholder is kept.
			int ampmIndex = -1;
			boolean ampmFound = false;

			while (i < outputLength) {
				switch (newMask[i]) {
				case 0x000e: // hours, written after the loop
					ampmIndex = i;
					i += 2;
					continue;
				case 0x000f: // minutes
					writeNumber(newMask, i, 2, minutes, '0');
					i += 2;
					continue;
				case 0x0010: // seconds
					writeNumber(newMask, i, 2, seconds, '0');
					i += 2;
					continue;
				case 0x0011: // am / pm
					// Hours 12 to 23 (modulo 24) show "pm" and 0 to 11 show "am".
					int hour24 = hours % 24;
					if (hour24 >= 12 && hour24 != 0) {
						copyRange(newMask, i, new String("pm").toCharArray(), 0, 2);
					} else {
						copyRange(newMask, i, new String("am").toCharArray(), 0, 2);
					}
					i += 2;
					ampmFound = true;
					continue;
				case 0x0015: // milliseconds
					writeNumber(newMask, i, 3, ms, '0');
					i += 3;
					continue;

				default:
					i++;
					continue;
				}
			}

			if (ampmIndex >= 0) {
				if (ampmFound) {
					// Converts to a 12-hour clock: 0 and 12 show 12 and 13 shows 1. The hour is
					// space-padded below 10 when am/pm is shown.
					if (hours % 24 == 0) {
						hours = 12;
					} else {
						hours = hours % 24 % 12;
						if (hours == 0) {
							hours = 12;
						}
					}
				}
				writeNumber(newMask, ampmIndex, 2, hours, ((ampmFound && hours < 10) ? ' ' : '0'));
			}
			output = new String(newMask);
		}

		return output;
	}
	
	/**
	 * Calculates hours, minutes and seconds from given <code>totalSeconds</code> value   
	 * @param timeParts
	 * @param totalSeconds
	 */
	public static void splitSeconds(TimeParts timeParts, int totalSeconds) {
		// There is no wrap at 24 hours: 3725 gives 1 h 2 min 5 s, and 90000 gives 25 h. Zero or
		// negative input gives all zeros.
		if (totalSeconds <= 0) {
			timeParts.seconds = 0;
			timeParts.minutes = 0;
			timeParts.hours = 0;
		}
		else {
			timeParts.hours = totalSeconds / 3600;
			int rest = totalSeconds - timeParts.hours * 3600;
			timeParts.minutes = rest / 60;
			timeParts.seconds = rest - timeParts.minutes * 60;
		}
	}
	
	private String formatBoolean(String sourcenum, Picture picture, String str) {
		char displayMask[] = picture.getBuffer().toCharArray();
		String result;

		if (picture.getOutputLength() > displayMask.length) {
			fillChar(displayMask, 0, '*', displayMask.length);
			result = new String(displayMask);
		} else {
			char boolStr[] = new char[50];
			// Only a value starting with '1' selects the true label; sourcenum needs at least one
			// char.
			fillBooleanLabels(boolStr, boolStr.length, sourcenum.charAt(0) == '1', str);
			result = fillMask(displayMask, picture.getOutputLength(), boolStr, picture.isAlpha());
		}
		return result;
	}

	/**
	 * Write data  boolStr
	 * @param boolStr char array buffer for writing label
	 * @param length maximum number of characters to write
	 * @param flag true to output True label and false to output False
	 * @param str source label definition like True,False
	 */
	private void fillBooleanLabels(char[] boolStr, int length, boolean flag, String str) {
		char origStr1[] = new char[257];

		// origStr1 receives "label1\0label2\0\0". Example: "True, False" puts the false label at
		// offset 5.
		parseBoolLabels(origStr1, new char[257], defaultBoolLabels(str));

		int offset;
		int len;
		if (flag) {
			offset = 0;
		} else {
			len = 0;
			while (origStr1[len] != '\0') {
				len ++;
			}
			offset = len + 1;
		}

		int end = offset;
		while (origStr1[end] != '\0') {
			end ++;
		}
		len = end - offset;
		
		copyRange(boolStr, 0, origStr1, offset, Math.min(len, length));
		// The label is space-padded to length.
		if (len < length) {
			fillChar(boolStr, len, ' ', length - len);
		}
	}

	private String defaultBoolLabels(String str) {
		return str == null || str.length() == 0 ? "True, False" : str;
	}
	
	private void parseBoolLabels(char[] origStr1, char[] origStr2, String boolLabels) {
		int destIndex1 = 0;
		int destIndex2 = 0;
		int strLen = boolLabels.length();
		char[] boolLabelsChar = boolLabels.toCharArray();
		int srcIndex = 0;	// boolLabelsChar index
		
		while (srcIndex < strLen) {
			// Either ',' or '-' splits the two labels, and spaces after it are skipped. A
			// backslash makes the next char literal, so "A\,B,C" gives the true label "A,B".
			if (boolLabelsChar[srcIndex] == ',' || boolLabelsChar[srcIndex] == '-') {
				origStr2[destIndex1++] = boolLabelsChar[srcIndex++];
				origStr1[destIndex2++] = '\0';
				while (boolLabelsChar[srcIndex] == ' ') {
					++ srcIndex;	// skip spaces after ','
				}
			} else {
				if (boolLabelsChar[srcIndex] == '\\')
					++ srcIndex;	// escape it and copy the next char
				origStr1[destIndex2++] = boolLabelsChar[srcIndex++];
			}
		}
		origStr2[destIndex1] = '\0';
		origStr1[destIndex2++] = '\0';
		// The double terminator marks the end of the second label even when it is empty.
		origStr1[destIndex2] = '\0';	// to mark end of string
	}

	/**
	 * Converts a displayed value to its stored form using the picture <tt>pPic</tt>.
	 */
	public String formatDateValue(String date, Picture pPic, int bConvert) {
		return new com.torrazo.unipaas.management.data.NumericValue(date, pPic, bConvert).toStorageValue();
	}

	public String formatDateValueAlt(String date, Picture pPic, int bConvert) {
		NumericValue retDate = new com.torrazo.unipaas.management.data.NumericValue();
		String trimmed;

		// In Japanese mode only trailing blanks are trimmed; otherwise both ends are.
		if (TextWidth.isJapanese()) {
			trimmed = StringHelper.trimTrailing(date, (Character[]) null);
		} else
			trimmed = date.trim();
		// The added spaces give parseDateChars room to shift chars right when it zero-pads short
		// year, month or day fields. inputLen stays the trimmed length.
		String tempDate = trimmed + "       "; 	// Add 7 spaces in the end of the string

		String pattern = pPic.getBuffer();
		retDate.setInt(parseDateChars(tempDate.toCharArray(), trimmed.length(), pPic, pattern.toCharArray(), bConvert));
		return retDate.toStorageValue();
	}



	/* Description 	:   Gets the string representation of the date, checks the date's validity and returns the date's serial number.
	                    It may return DATE 0 if the 'date' is invalid.
	 * Entries      :   'szInput' - contains the user input date.
	                    'pPic' - contains the picture type.
	                    'patternView' - contains the mask of the field.
	 * Exits        :   The 'date' serial is returned.
	*/
	public final int parseDateChars( char []szInput, int inputLen, Picture pPic,
	        char[] patternView, int bConvert) {
		// Scans szInput against the mask codes in patternView and returns a serial from
		// dateToSerial. Input that is all blanks or zeros, or has no date field, gives 0. Month
		// and day default to 1. szInput must have spare room past inputLen, because the padding
		// steps move chars to the right.
		boolean zeroYear = false;
		Position position = new Position(0);
		int adjustIndexOfInput = 0;
		int maskLenAfterAdjust = pPic.getOutputLength();
		int yearVal = 0;
		int monthVal = 1;
		int iCur;
	
	    for(iCur=0;iCur<inputLen  && (szInput[iCur] == '0' || szInput[iCur] == ' ');iCur++){ //skip leading '0's and spaces
	    }	    

	    if( iCur == inputLen )
	    	return 0;  //for spaces or zeroes only there is no mask, so return zero date.
	    
		iCur = 0;
		boolean hasMonthValue = false;
		int dayOfYear = 1;
		int dayVal = 1;
		boolean hasValue = false;
		boolean julian = false;
		boolean hasDayVal = false;
		boolean hasYearValue = false;

		// adjustIndexOfInput lets the mask index run ahead of the input index when a double-width
		// input char stands against single-width mask places.
		while( iCur < inputLen && (iCur + adjustIndexOfInput) < maskLenAfterAdjust ) { /* for every field of the mask... */
			switch( patternView[iCur + adjustIndexOfInput] ) {
				case 0x0005: {	// 2 digit year
					int twoDigitYear = parseIntSegment(szInput, 2, iCur);
					iCur += 2;
					if (twoDigitYear == 0)
						zeroYear = true;
					// Two-digit years are windowed around calendar.skipCount: values below
					// skipCount % 100 go into the next century. Example: if it returns 1930, "25"
					// becomes 125 + 1900 = 2025 and "45" becomes 1945.
					int offset = calendar.skipCount(bConvert) % 100;
					if (twoDigitYear < offset)
						twoDigitYear += 100;
					yearVal = twoDigitYear + (calendar.skipCount(bConvert) - offset);
					// In the 'B' calendar typed years are shifted back by 543, undoing the shift
					// computeDateParts adds for display.
					if (calendar.charAt(bConvert) == 'B') {
						yearVal -= 543;
					}
					hasYearValue = true;
					hasValue = true;
					continue;
				}
					
				case 0x0006: { /* whole year (96/1996) */
			        int maskCountsYear;
			        // maskCountsYear counts chars up to a separator (at most 4); year_length
			        // counts the leading ASCII digits (at most 4).
			        for (maskCountsYear = 0; iCur + maskCountsYear < inputLen && szInput[iCur + maskCountsYear] != separatorChar && maskCountsYear < 4; maskCountsYear++) {
			        }
			        int year_length;
			        for (year_length = 0; iCur + year_length < inputLen && TextWidth.isAsciiDigit(szInput[iCur + year_length]) && year_length < 4; year_length++) {
			        }
			        //Shift description's separator to the left
			        if (maskCountsYear < 4) {
			            // A year typed shorter than 4 chars is shifted right and zero-filled so
			            // that four chars can be read, and the usable mask length grows by the
			            // same count. Example: "96/..." becomes "0096/...".
			            shiftDigits(szInput, iCur, 4 - maskCountsYear, maskLenAfterAdjust);
			            maskLenAfterAdjust = 4 - maskCountsYear + maskLenAfterAdjust;
			        }
					
			        yearVal = parseIntSegment(szInput, 4, iCur);
			        iCur += 4;
			        if (yearVal == 0)
			        	zeroYear = true;
					
					// Years typed with at most two digits are windowed like the 2-digit year
					// field, so "0096" becomes 1996 when skipCount returns 1930.
					if ( year_length <= 2 ) {	// adjust year for two digit year
						int offset = calendar.skipCount(bConvert) % 100;
						int twoDigitYear = yearVal < offset ? yearVal + 100 : yearVal;
						yearVal = calendar.skipCount(bConvert) - offset + twoDigitYear;
					}
					
					if (calendar.charAt(bConvert) == 'B') {
					    yearVal -= 543;
					}
					hasValue = true;
					hasYearValue = true;
					continue;
				}
	
		        case 0x0007:    // month number
		            // If there's a separator after the first digit then shift the remaining string to the right
		            if (szInput[iCur + 1] == separatorChar && maskLenAfterAdjust < patternView.length) {
		                // A one-digit month followed by the separator gets a leading '0'. Example
		                // with '/': "3/4/..." becomes "03/4/...".
		                shiftDigits(szInput, iCur, 1, maskLenAfterAdjust);
		                maskLenAfterAdjust++;
		            }
		            monthVal = parseIntSegment(szInput, 2, iCur);
		            iCur += 2;
		            hasMonthValue = true;
		            hasValue = true;
		            continue;
	
		        case 0x0008: // Get month index (e.g., January)
	                position.index = iCur;
	                monthVal = matchCalendarPart(szInput, patternView, position, maskLenAfterAdjust);
	                iCur = position.index;
		            hasMonthValue = true;
		            hasValue = true;
		            continue;
	
		        case 0x0009:    // day of month
		            if (szInput[iCur + 1] == separatorChar && maskLenAfterAdjust < patternView.length) {
		                // Same padding as for the month: a one-digit day before the separator gets
		                // a leading '0'.
		                shiftDigits(szInput, iCur, 1, maskLenAfterAdjust);
		                maskLenAfterAdjust++;
		            }
		            dayVal = parseIntSegment(szInput, 2, iCur);
		            iCur += 2;
		            hasDayVal = true;
		            hasValue = true;
		            continue;
	
		        case 0x000A:	// day of year
		            dayOfYear = parseIntSegment(szInput, 3, iCur);
		            iCur += 3;
		            hasDayVal = true;
		            julian = true;
		            hasValue = true;
		            continue;
	
		        case 0x000B:	// day with ordinal suffix
		            dayVal = parseIntSegment(szInput, 2, iCur);
		            // The value is two digits followed by a two-letter suffix such as "rd", so
		            // four input chars are consumed.
		            iCur += 4;
		            hasDayVal = true;
		            hasValue = true;
		            continue;
	
		        case 0x0012:
		        case 0x0013:
		        case 0x0014:
		            // Era name codes take one position each here; the era year itself is read from
		            // the whole input at code 0x001A.
		            iCur++;
		            continue;
	
		        case 0x001A: {	// year in the Japanese era
		            int yearInEra = parseIntSegment(szInput, 2, iCur);
		            iCur += 2;
		            // A zero era start means the date is 0. After the decrement, year 1 in the era
		            // maps to the era's first year.
		            int eraStart = JapaneseCalendar.parseEraYear(new String(szInput), pPic.getBuffer());
		            if (eraStart == 0)
		                return 0;
		            eraStart--;
		            yearVal = yearInEra + eraStart;
		            if (yearVal == 0)
		                zeroYear = true;
		            hasYearValue = true;
		            hasValue = true;
		            continue;
		        }
	
		        default:
		            if (TextWidth.isMultiByte() && !TextWidth.isSingleWidthChar(szInput[iCur])
		                    && TextWidth.isSingleWidthChar(patternView[iCur + adjustIndexOfInput])) {
		                adjustIndexOfInput++;
		            }
		            iCur++;
		            continue;
			}
		}

		// With a zero year in Japanese mode, a missing month and day become 0, so the all-zero
		// test below returns 0 instead of a date built from the defaults.
		if (TextWidth.isJapanese() && zeroYear) {
			if (!hasMonthValue)
				monthVal = 0;
			if (!hasDayVal && monthVal == 0)
				dayVal = 0;
		}

		if (dayVal == 0 && monthVal == 0 && (zeroYear || yearVal == 0)) {
			return 0;
		}
		if (!hasValue) {
			return 0;
		}
		
		// With no year field typed, the current year is used. An explicit year 0 is passed on, and
		// dateToSerial rejects it unless month and day are 0 as well.
		return dateToSerial(yearVal == 0 && !hasYearValue ? currentDateParts().year : yearVal, monthVal, dayVal, dayOfYear, julian);
	}

	private int parseIntSegment(char []szInput, int n, int offset) {
	    char[] dst;
		dst = new char[n];
		NumericValue myNum = new com.torrazo.unipaas.management.data.NumericValue();
		for (int i = 0; i < n; i++) {
			dst[i] = szInput[offset + i];
		}
		return myNum.parseInt(new String(dst));
	}
	
	/*
	 * shift out digits in string s
	 * n number of chars to shift
	 * maskLen length of whole mask
	 */
	private void shiftDigits(char []s, int offset, int n, int maskLen) {
		int to = offset + n;
		// The ranges overlap, so the copy goes through a temporary array. Example: offset 0 and n
		// 1 turn "3/4" into "03/4".
		copyRangeThroughTemp(s, to, s, offset, maskLen - to + 1);
		fillChar(s, offset, '0', n);
	}

    // Handle month names: returns the index of the month whose name starts with the input, or 0
    private int matchCalendarPart(char []szInput, char[] patternView, Position position3, int inputLen) {
        int i;
        int j;
        int numMonths;

	        if (TextWidth.isJapanese()) {
                i = TextWidth.truncatedLength(new String(szInput), new String(patternView), position3.index, false);

               numMonths = countRun(patternView, i, (long) (inputLen - i));
            }
            else
	            numMonths = countRun(patternView, position3.index, (long) (inputLen - position3.index));

	        i = position3.index;
	        // The position skips the whole placeholder run even when fewer chars were typed.
	        position3.index +=  numMonths;
	        numMonths = trimTrailingBlanks(szInput, i, numMonths);
            if (numMonths != 0) {
                String key = new String(szInput, i, numMonths);
        
                String[] months = StringSegments.segmentsOf(com.torrazo.unipaas.ClientEventHub.formatLabel(com.torrazo.support.LabelKeys.MONTH_NAMES));
        
                // Index 0 is skipped, so the result is the 1-based month, or 0 if nothing matched.
                // The comparison ignores case.
                for (j = 1; j < months.length; j++) {
                    String month = months[j];
                    String searchMonth = month.substring(0, numMonths);
                    if (searchMonth.compareToIgnoreCase(key) == 0)
                    {
                        return j;
                    }
                }
                return 0;
            }

            return 0;
    }

	/**
	 * Returns the current date's year, month (zero based) and day.
	 */
	protected final DateParts currentDateParts() {
		DateParts dateParts = new DateParts();
		Date date = new Date();
		dateParts.year = DateUtils.getDateField(1, date, false);
		dateParts.month = DateUtils.getDateField(2, date, false);
		dateParts.day = DateUtils.getDateField(5, date, false);
		return dateParts;
	}

	/**
	 * Returns the serial number of the current date.
	 */
	public final int getSystemDate(boolean utc) {
		Date date = new Date();
		// currentDateParts treats this month as zero-based, hence the + 1 before dateToSerial.
		return dateToSerial(DateUtils.getDateField(1, date, utc), DateUtils.getDateField(2, date, utc) + 1,
				DateUtils.getDateField(5, date, utc), 1, false);
	}

	/**
	 * Returns the number of seconds since midnight.
	 */
	public final int getSystemTime(boolean utc) {
		Calendar instance = Calendar.getInstance();
		if (utc) {
			// The zone is set before any field is read, so the fields reflect UTC.
			instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		// 11, 12, 13 and 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
		int secs = instance.get(11) * 60 * 60 + instance.get(12) * 60;
		return instance.get(13) + secs;
	}

	/**
	 * Returns the number of milliseconds since midnight.
	 */
	public final int getSystemMilliseconds(boolean utc) {
		Calendar instance = Calendar.getInstance();
		if (utc) {
			instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		Calendar midnight = Calendar.getInstance();
		midnight.set(11, 0);
		midnight.set(12, 0);
		midnight.set(13, 0);
		midnight.set(14, 0);
		int nowSecs = (instance.get(11) * 60 * 60 + instance.get(12) * 60 + instance.get(13)) * 1000;
		int now = instance.get(14) + nowSecs;
		int midnightSecs = (midnight.get(11) * 60 * 60 + midnight.get(12) * 60 + midnight.get(13)) * 1000;
		return now - (midnight.get(14) + midnightSecs);
	}

	/**
	 * Converts a date to its serial number. Returns 1000000000 for an invalid date.
	 * @param julian if true <code>dayOfYear</code> is used instead of month and day
	 */
	public final int dateToSerial(int year, int month, int day, int dayOfYear, boolean julian) {
		// Returns 0 for an all-zero date, or for dayOfYear 0 when julian, and 1000000000 when the
		// day, month or day of year is out of range. Example for julian year 2000 day 1: 4*146097
		// + 3*36524 + 24*1461 + 3*365 + 1 = 730120.
		int serial = 0;
		boolean isLeapYear;
		if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
			isLeapYear = true;
		} else {
			isLeapYear = false;
		}
		if (julian) {
			if (dayOfYear == 0) {
				return serial;
			}
			if (dayOfYear > 366 || !isLeapYear && dayOfYear > 365) {
				return 1000000000;
			}
		} else {
			if (day == 0 && month == 0 && year == 0) {
				return serial;
			}
			if (day == 0 || month == 0 || year == 0 || month > 12) {
				return 1000000000;
			}
		}
		// Only whole years before the given year are counted, split into 400, 100 and 4-year
		// cycles; dayOfYear then adds the days within the year.
		int years = year - 1;
		int cycles400 = years / 400;
		years = years - cycles400 * 400;
		int cycles100 = years / 100;
		years = years - cycles100 * 100;
		int cycles4 = years / 4;
		years = years - cycles4 * 4;
		if (!julian) {
			int monthStart = com.torrazo.support.MonthLengths.DAYS_BEFORE_MONTH[month - 1];
			int monthEnd = com.torrazo.support.MonthLengths.DAYS_BEFORE_MONTH[month];
			if (isLeapYear && month > 1) {
				monthEnd++;
				if (month > 2) {
					monthStart++;
				}
			}
			// A day past the month's length is invalid. The length is the difference of the two
			// table entries, plus one for February in a leap year.
			if (day > monthEnd - monthStart) {
				return 1000000000;
			}
			dayOfYear = monthStart + day;
		}
		serial = 146097 * cycles400 + 36524 * cycles100 + cycles4 * 1461 + years * 365 + dayOfYear;
		return serial;
	}

	public String formatTrimmed(String str, Picture picture) {
		NumericValue value = new com.torrazo.unipaas.management.data.NumericValue();
		value.setInt(parseNumber(StringUtils.trimTrailingSpaces(str), picture, false));
		return value.toStorageValue();
	}

	public final int parseNumber(String str, Picture picture, boolean withMilliseconds) {
		return parseTimeChars(str.toCharArray(), str.length(), picture.getBuffer().toCharArray(), withMilliseconds);
	}

	protected final int parseTimeChars(char[] input, int inputLen, char[] mask, boolean withMilliseconds) {
		NumericValue parser = new com.torrazo.unipaas.management.data.NumericValue();
		int length = mask.length;
		if (length <= inputLen) {
			// The input is cut to the mask length.
			inputLen = length;
		}
		int ampm = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int ms = 0;
		int step;
		for (int pos = 0; pos < inputLen; pos += step) {
			int size;
			switch (mask[pos]) {
				case 0x000e:
				case 0x000f:
				case 0x0010:
				case 0x0011:
					size = 2;
					break;
				case 0x0015:
					size = 3;
					break;
				default:
					size = 1;
					break;
			}
			// step is shortened at the end, so a partly typed field reads only the chars present.
			step = Math.min(size, inputLen - pos);
			switch (mask[pos]) {
				case 0x000e: // hours
					hours = parser.parseInt(new String(input, pos, step));
					break;
				case 0x000f: // minutes
					minutes = parser.parseInt(new String(input, pos, step));
					break;
				case 0x0010: // seconds
					seconds = parser.parseInt(new String(input, pos, step));
					break;
				case 0x0011: { // am / pm
					ampm = 0;
					char toUpperCase = Character.toUpperCase(input[pos]);
					// "AM" or "PM" counts only when the second char is 'M'; otherwise the hours
					// are taken as typed.
					if (pos + 1 < inputLen && Character.toUpperCase(input[pos + 1]) == 'M') {
						if (toUpperCase == 'A') {
							ampm = -1;
						}
						if (toUpperCase == 'P') {
							ampm = 1;
						}
					}
					break;
				}
				case 0x0015: // milliseconds
					ms = parser.parseInt(new String(input, pos, step));
					break;
				default:
					break;
			}
		}
		int result;
		// Minutes or seconds above 59 make the whole value 0; hours are not range-checked.
		if (seconds <= 59 && minutes <= 59) {
			if (ampm != 0) {
				if (ampm == -1) {
					// 12 AM becomes 0 and 1 to 11 PM get 12 added, so 12 PM stays 12.
					if (hours == 12) {
						hours = 0;
					}
				} else if (hours < 12) {
					hours += 12;
				}
			}
			result = withMilliseconds ? timeToSeconds(hours, minutes, seconds) * 1000 + ms : timeToSeconds(hours, minutes, seconds);
		} else {
			result = 0;
		}
		return result;
	}

	public final int timeToSeconds(int hours, int minutes, int seconds) {
		return hours * 3600 + minutes * 60 + seconds;
	}

	public static boolean isOne(String str) {
		return str != null && str.equals("1");
	}

	/**
	 * Parses four comma separated numbers.
	 */
	public static Bounds parseBounds(String str) {
		// Fewer than four numbers leave the rest at 0; a fifth one trips the assertion.
		int[] values = {0, 0, 0, 0};
		String[] parts = StringUtils.splitLiteral(str, ",");
		for (int i = 0; i < parts.length; i++) {
			MiscUtils.assertTrue(i < 4);
			values[i] = Integer.parseInt(parts[i]);
		}
		MiscUtils.assertTrue(values.length == 4);
		return new Bounds(values[0], values[1], values[2], values[3]);
	}
	
	private void fillChar(char[] newMask, int offset,  char c , int len) {
		if (len > 0) {
			for (int j = 0; j < len; j++) {
				newMask[offset + j] = c;
			}
		}
	}

	/**
	 * Copy <code>length</code> bytes from source to destination.<br />
	 * If source array is overflow then copies into destination what can fit
	 * @param dst
	 * @param dOff
	 * @param src
	 * @param sOff
	 * @param len
	 */
	private void copyRange(char[] dst, int dOff, char[] src, int sOff, int len) {
		if (len > 0) {
			int sIdx = 0;
			// Copies forward and stops at the end of src; overlapping ranges come out right only
			// when dst lies before src.
			for ( ; sIdx < len && sOff + sIdx < src.length; sIdx++){
				dst[dOff+sIdx] = src[sOff+sIdx];
			}
		}
	}
	
	/**
	 * Copy <code>length</code> bytes from source to destination.<br /> 
	 * The bytes are first copied into a temporary array and then from the temporary to the destination array,
	 * so the two ranges can overlap.
 	 * @param dst
	 * @param dstOffset
	 * @param src
	 * @param srcOffset
	 * @param length
	 */
	private static void copyRangeThroughTemp( char[] dst, int dstOffset, char[] src, int srcOffset, int length ) {
		int j = 0;
		if (length > 0) {
			char[] movingWindow = new char[length];
			for (int k = 0; k < length; k++) {
				movingWindow[k] = src[srcOffset + k];
			}
			for (; j < length; j++) {
				dst[dstOffset + j] = movingWindow[j];
			}
		}
	}

    // Remove trailing spaces from string we have got
    // Length of string to check
	private int trimTrailingBlanks(char[] szInput, int i, int length) {
	    int k;
		k = i + length - 1;

		// Both ' ' and '\0' count as blank.
		while( length > 0 && k < szInput.length && (szInput[k] == ' ' || szInput[k] == 0)) {
			k--;
			length--;
		}
		return length;
	}

	/**
	 * Parses string containing DATE value.
	 * 
	 * @param dateStr
	 * @param mask
	 * @param dbref
	 * @return numeric representation of DATE value
	 */
	public final int parseDateText(String dateStr, String mask, int dbref) {
		return parseDateRaw(dateStr, mask, dbref);
	}	

	
	/**
	 * Tries to parse string with the given <code>pPic</tt> specification and returns numeric date value.
	 * @return numeric date value
	 */
	public final int parseWithSpec(String dateStr, Picture pPic, String viewDate, int dbref) {
		return parseDateSpec(dateStr, pPic, viewDate, dbref);
	}

	/**
	 * Formats a date according to <code>pattern</code>.
	 * @param dateStr mask to format into, or null to use the pattern's mask
	 * @param length Length of the mask
	 * @param gen date serial number
	 * @param pattern Format pattern
	 * @param dbref
	 * 
	 * @return formatted date
	 */
	public final String formatDateWithPattern(String dateStr, int length, int gen, String pattern, int dbref) {
		return formatDateWithSpec(dateStr, length, gen, pattern, false, dbref);
	}

	private int parseDateRaw(String dateStr, String mask, int dbref) {
		Picture pPic = new Picture(mask, FieldTypes.FieldType.DATE, dbref);
		return parseDateSpec(dateStr, pPic, pPic.getBuffer(), dbref);
	}
	
	private String formatDateWithSpec(String dateStr, int length, int gen, String pattern, 	boolean blankIfZero, int dbref) {
		Picture pPic = new Picture(pattern, FieldTypes.FieldType.DATE, dbref);
		// A null dateStr uses the picture's own mask.
		return formatWithPattern(dateStr == null ? pPic.getBuffer() : dateStr, length, gen, pPic, true, blankIfZero, dbref);
	}
	

    /**
     * Parses string containing DATE value according to <code>pPic</code> specification.
     * @param tempDate
     * @param pPic
     * @param pPatternView
     * @return numeric representation of DATE value
     */
    private int parseDateSpec(String tempDate, Picture pPic, String pPatternView, int bConvert)
    {
        int iCurIndex = 0;            	/* Current index in the date string */
        int iCurDescIndex;
        String dateStr;

        if(tempDate == null)
            tempDate = "";
        dateStr = tempDate;

        // Outside Japanese mode the scan stops at the trimmed typed length, not at the whole
        // picture length.
        int maskLenAfterAdjustment = TextWidth.isJapanese() ? pPic.getOutputLength() : Math.min(dateStr.trim().length(), pPic.getOutputLength());
        boolean julian = false;
        
	    for(iCurDescIndex=0;iCurDescIndex<dateStr.length()&& (dateStr.charAt(iCurDescIndex) == '0' || dateStr.charAt(iCurDescIndex) == ' ');iCurDescIndex++){ //skip leading '0's and spaces
		}	    

	    if( iCurDescIndex == dateStr.length() )
	    	return 0;  //for spaces or zeroes only there is no mask, so return zero date.
	    
        int adjustIndexOfInput = 0;
        int monthVal = 1;
        boolean hasValue = false;
        int dayOfYear = 1;
        int yearVal = 0;
        boolean hasYearValue = false;
        boolean zeroYear = false;
        int dayVal = 1;

        while((iCurIndex<dateStr.length()) && ((iCurIndex + adjustIndexOfInput) < maskLenAfterAdjustment) )
        {	// for every field of the mask...
            switch (pPatternView.charAt(iCurIndex + adjustIndexOfInput))
            {
                case 0x0005: { // 2 digit year
                    hasYearValue = true;
                    hasValue = true;
                    int twoDigitYear = parseIntSubstring(dateStr, 2, iCurIndex);
                    iCurIndex += 2;
                    if (twoDigitYear == 0)
                        zeroYear = true;
                    int offset = calendar.skipCount(bConvert) % 100;
                    yearVal = (twoDigitYear < offset ? twoDigitYear + 100 : twoDigitYear) + (calendar.skipCount(bConvert) - offset);
                    if (calendar.charAt(bConvert) == 'B') {
                        yearVal -= 543;
                    }
                    continue;
                }

                case 0x0006: { // whole year (96/1996)
                    hasYearValue = true;
                    hasValue = true;
                    int yearNumCount;
                    int maskCountsYear;
    			    if (TextWidth.isJapanese()) {
    				    for (yearNumCount = 0; yearNumCount < 4 && iCurIndex + yearNumCount < dateStr.length() && TextWidth.isAsciiDigit(dateStr.charAt(iCurIndex + yearNumCount)); yearNumCount++) {
    				    }
    				    maskCountsYear = yearNumCount;
    			    } else {
	                    for (maskCountsYear = 0; iCurIndex + maskCountsYear < maskLenAfterAdjustment && maskCountsYear < 4 && dateStr.charAt(iCurIndex + maskCountsYear) != separatorChar; maskCountsYear++) {
	                    }
	                    for (yearNumCount = 0; yearNumCount < 4 && iCurIndex + yearNumCount < maskLenAfterAdjustment && TextWidth.isAsciiDigit(dateStr.charAt(iCurIndex + yearNumCount)); yearNumCount++) {
	                    }
    			    }
    			    if (TextWidth.isJapanese()) {
    				    // In Japanese mode padding is allowed only while the trimmed input is
    				    // shorter than the mask. It works on the whole string length, and
    				    // maskLenAfterAdjustment stays the full output length.
    				    if (maskCountsYear < 4 && StringHelper.trimTrailing(dateStr, (Character[]) null).length() < pPatternView.length())
    	                    dateStr = overwriteSubstringAt(dateStr, iCurIndex, 4 - maskCountsYear, dateStr.length());
    			    } else if (maskCountsYear < 4 && maskLenAfterAdjustment < pPatternView.length()) {
    				    //Shift description's separator to the left
	                    dateStr = overwriteSubstringAt(dateStr, iCurIndex, 4 - maskCountsYear, maskLenAfterAdjustment);
	                    maskLenAfterAdjustment = maskLenAfterAdjustment + 4 - maskCountsYear;
    			    }
    			
                    yearVal = parseIntSubstring(dateStr, 4, iCurIndex);
                    iCurIndex += 4;
                    if (yearVal == 0)
                        zeroYear = true;

                    if (yearNumCount <= 2) {    // adjust year for two digit year
                        int offset = calendar.skipCount(bConvert) % 100;
                        yearVal = (yearVal < offset ? yearVal + 100 : yearVal) + (calendar.skipCount(bConvert) - offset);
                    }

                    if (calendar.charAt(bConvert) == 'B') {
                        yearVal -= 543;
                    }
                    continue;
                }

                case 0x0007: // month number
                    if (TextWidth.isJapanese()) {
                        // Japanese mode also pads a one-digit month that ends the input or is
                        // followed by any non-digit, not just the separator.
                        if ((dateStr.length() == iCurIndex + 1 || dateStr.charAt(iCurIndex + 1) == separatorChar || !TextWidth.isAsciiDigit(dateStr.charAt(iCurIndex + 1)))
                                && StringHelper.trimTrailing(dateStr, (Character[]) null).length() < pPatternView.length())
                            dateStr = overwriteSubstringAt(dateStr, iCurIndex, 1, dateStr.length());
                    } else if (dateStr.charAt(iCurIndex + 1) == separatorChar && maskLenAfterAdjustment < pPatternView.length()) {
                        dateStr = overwriteSubstringAt(dateStr, iCurIndex, 1, maskLenAfterAdjustment);
                        maskLenAfterAdjustment++;
                    }
                    monthVal = parseIntSubstring(dateStr, 2, iCurIndex);
                    iCurIndex += 2;
                    hasValue = true;
                    continue;

                case 0x0008: { // Get month index (e.g., January)
                    // With a hidden picture the month-name field is skipped and monthVal stays 1.
                    if (pPic.getHidden()) {
                        hasValue = true;
                        continue;
                    }
                    Position position2 = new Position(iCurIndex);
                    monthVal = matchCalendarPart(dateStr.toCharArray(), pPatternView.toCharArray(), position2, maskLenAfterAdjustment);
                    iCurIndex = position2.index;
                    hasValue = true;
                    continue;
                }

                case 0x0009: // day of month
                    if (TextWidth.isJapanese()) {
                        if ((dateStr.length() == iCurIndex + 1 || dateStr.charAt(iCurIndex + 1) == separatorChar || !TextWidth.isAsciiDigit(dateStr.charAt(iCurIndex + 1)))
                                && StringHelper.trimTrailing(dateStr, (Character[]) null).length() < pPatternView.length())
                            dateStr = overwriteSubstringAt(dateStr, iCurIndex, 1, dateStr.length());
                    } else if (dateStr.charAt(iCurIndex + 1) == separatorChar && maskLenAfterAdjustment < pPatternView.length()) {
                        dateStr = overwriteSubstringAt(dateStr, iCurIndex, 1, maskLenAfterAdjustment);
                        maskLenAfterAdjustment++;
                    }
                    dayVal = parseIntSubstring(dateStr, 2, iCurIndex);
                    iCurIndex += 2;
                    hasValue = true;
                    continue;

                case 0x000A: // day of year
                    dayOfYear = parseIntSubstring(dateStr, 3, iCurIndex);
                    iCurIndex += 3;
                    julian = true;
                    hasValue = true;
                    continue;

                case 0x000B: // day with ordinal suffix
                    dayVal = parseIntSubstring(dateStr, 2, iCurIndex);
                    iCurIndex += 4;
                    hasValue = true;
                    continue;

                case 0x0012: // exFullCalendarEra
                case 0x0013: // exShortCalendarEra
                case 0x0014: // exCalendarishEraName
                // All era codes read a two-digit year in the era at this position.
                case 0x001A: { // exCalendarDayInEra
                    hasYearValue = true;
                    hasValue = true;
                    if (TextWidth.isJapanese() && (dateStr.length() == iCurIndex + 1 || dateStr.charAt(iCurIndex + 1) == separatorChar || !TextWidth.isAsciiDigit(dateStr.charAt(iCurIndex + 1)))
                            && StringHelper.trimTrailing(dateStr, (Character[]) null).length() < pPatternView.length()) {
                        dateStr = overwriteSubstringAt(dateStr, iCurIndex, 1, dateStr.length());
                    }
                    int yearInEra = parseIntSubstring(dateStr, 2, iCurIndex);
                    iCurIndex += 2;
                    int eraStart = JapaneseCalendar.parseEraYear(dateStr, pPatternView);
                    if (eraStart == 0) {
                        return 0;
                    }
                    eraStart--;
                    yearVal = eraStart + yearInEra;
                    if (yearVal == 0)
                        zeroYear = true;
                    continue;
                }
                
                default:
                    if (TextWidth.isMultiByte() && iCurIndex < dateStr.length() && !TextWidth.isSingleWidthChar(dateStr.charAt(iCurIndex))
                            && TextWidth.isSingleWidthChar(pPatternView.charAt(iCurIndex + adjustIndexOfInput))) {
                        adjustIndexOfInput++;
                    }
                    iCurIndex++;
                    continue;
            }// end switch
        }// end while

        if (dayVal == 0 && monthVal == 0 && zeroYear)
            return 0;
        if (!hasValue)
            return 0;

        return dateToSerial(yearVal == 0 && !hasYearValue ? currentDateParts().year : yearVal, monthVal, dayVal, dayOfYear, julian);
    }

	private int parseIntSubstring(String str, int n, int offset) {
		NumericValue myNum = new com.torrazo.unipaas.management.data.NumericValue();
		int end = offset + n;
		String segment;
		try {
			segment = str.substring(offset, end);
		} catch (Exception e) {
			// A segment that runs past the end of str is read as "0", so a truncated field parses
			// as 0 instead of throwing.
			segment = offset + n < str.length() ? str.substring(offset) : "0";
		}
		return myNum.parseInt(segment);
	}

	/*
	 * Shifts the chars from offset up to maskLen by n places to the right and fills the gap with '0's
	 */
	private String overwriteSubstringAt(String str, int offset, int n, int maskLen) {
		return StringUtils.insertChars(StringUtils.overwriteSubstring(str, offset + n, str, offset, maskLen - offset), offset, '0', n);
	}
	
	/**
	 * Examines pattern and constructs string using pattern information and timeValue
	 */
	public final String formatTimeWithPattern(String output, int length, int gen, String pattern, int dbref, boolean blankIfZero) {
		// A blank pattern falls back to "HH:MM:SS".
		String timePattern = StringUtils.trimTrailingSpaces(pattern).length() == 0 ? "HH:MM:SS" : pattern;
		
		Picture pic = new Picture(timePattern, FieldTypes.FieldType.TIME, dbref);
		
		return formatTimePattern(output == null ? pic.getBuffer() : output, length, gen, pic, false, blankIfZero);
	}

	public String formatBooleanValue(String field, Picture picture, String str) {
		String matchingStr;

		field = field.trim();

		if (field!= null && field.length() != 0) {
			matchingStr = field;
		} else {
			matchingStr = "False";
		}

		return matchBoolean(matchingStr, picture.getBuffer(), str);
	}

	// Extract the value chars by the mask and compare them with the true label.
	private String matchBoolean(String newstr, String mask, String controlString) {
		String label;
		StringBuilder title;
		int i;

		title = new StringBuilder(newstr.length());
		controlString = StringUtils.escapeSpecialChars(defaultBoolLabels(controlString), (char) 2);
		
		label = StringUtils.escapeSpecialChars(controlString.substring(0, controlString.indexOf(',')), (char) 3);
		// Only chars standing at mask code 1 are taken from the value.
		for (i = 0; i < newstr.length() && i < mask.length(); ++i) {
			if (mask.charAt(i) == 1) {
				title.append(newstr.charAt(i));
			}
		}
		String value = title.toString();

		// Both sides are cut to the shorter length and compared ignoring case, so any prefix of
		// the true label, such as "T" or "tr", yields "1".
		if (label.length() < value.length()) {
			value = value.substring(0, label.length());
		}
		else if (value.length() < label.length()) {
			label = label.substring(0, value.length());
		}

		return value.toUpperCase().equals(label.toUpperCase()) ? "1" : "0";
	}

	/**
	 * Keeps the chars of the input value that stand at text placeholders of the picture mask.
	 */
	private String formatCharsByMask(String field, Picture picture) {
		int i, j;
		String pic_t;
		StringBuilder answ;
		boolean mb;

		j = 0;	// Index in pic_t (the mask)
		pic_t = picture.getBuffer();
		answ = new StringBuilder(picture.getOutputLength());

		if (TextWidth.isMultiByte() && (picture.isAlpha()))
			mb = true;
		else
			mb = false;

		for (i = 0; i < field.length() && j < pic_t.length(); ++i, ++j) {
			if (FieldValidator.isTextDirective(pic_t.charAt(j))) {
				answ.append(field.charAt(i));
				if (mb) {
					if (!TextWidth.isSingleWidthChar(field.charAt(i))) {
						++j;
					}
				}
			}
		}
		return answ.toString();
	}

	private String resolveLabel(ArrayList<String> itemsPairs, ArrayList<String> items, String field) {
		// Tries a prefix match among the items first, then the range pairs, then the longest
		// partial prefix. With no match the value is returned as typed.
		String result = matchPrefix(items, field);
		if (result != null) {
			field = result;
		} else {
			result = matchRange(itemsPairs, field);
			if (result != null) {
				field = result;
			} else {
				/*
				* The user typed something not listed among the subfield items.
				* We will now try to match what was typed with one of the items
				* and return the closest match.
				*/
				if (items != null) {
					result = matchBestPrefix(items, field);
					if (result != null) {
						field = result;
					}
				}
			}
		}
		return field;
	}
	
	/**
	 * * Looks for the item whose prefix matches 'str'.
	 *
	 * @param 'items' - items to search.
	 * @param 'str' the key to search for. 
	 *
	 * @return exact string or null if no match found
	*/
	public final String matchPrefix(ArrayList<String> items, String str) {

		String itemNum;

		if (items != null) {
			for (int i = 0, size = items.size(); i < size; i++) {
				itemNum = items.get(i);
				// Compares the item's leading chars with str, ignoring case; a str longer than the
				// item must equal the whole item. An empty str matches the first item.
				String iString = itemNum.substring(0, Math.min(str.length(), itemNum.length()));
				if (str.toUpperCase().equals(iString.toUpperCase())) {
					return (itemNum);
				}

			}
		}
		return null;
	}
	
	/**
	 * Looks for a pair of items (lower bound, upper bound) that includes <code>itemName</code>.
	 */
	public final String matchRange(ArrayList<String> items, String itemName) {
		String low;
		String high;
		itemName = StringUtils.trimTrailingSpaces(itemName);
		if (items != null) {
			// Items are read as (low, high) pairs. The trimmed value itself is returned, not a
			// bound.
			for (int i = 0; i < items.size(); ++i) {
				low = items.get(i);
				++i;
				high = items.get(i);
				if (StringHelper.compareStrings(itemName, low) >= 0 && StringHelper.compareStrings(itemName, high) <= 0) {
					return (itemName);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the item that <code>str</code> is the longest prefix of, case-sensitive first and then ignoring case.
	 */
	public final String matchBestPrefix(ArrayList<String> items, String str) 
	{
		int matchedChars[] =  {0,0};  // Holds the number of Hits for each matched string
		String matchedStrings[] = {null,null}; // The best matches from the two loops (one case-sensitive and the other not)
		
		// The first pass compares as typed and the second in lower case; a case-sensitive match
		// wins.
		for (int usingLowerCase = 0; usingLowerCase == 0 || usingLowerCase == 1; usingLowerCase++) {
			String s2 = StringUtils.trimTrailingSpaces(usingLowerCase==0 ? str : str.toLowerCase());
			for (int j = 0; j < items.size(); j++) {
				int maxHits = 0;
				boolean failure;
				String s1 = usingLowerCase==0 ? items.get(j) : items.get(j).toLowerCase();
				int length = s2.length();
				// the item should be longer than the typed string and start with it
				if (length < s1.length()) {
					failure = false;
					for (int i = 0; i < length; i++) {
						if (s2.charAt(i) != s1.charAt(i)) {
							failure = true;
							break;
						}
						++maxHits;
					}
				} else {
					failure = true;
					maxHits = 0;
				}
				// A strict > keeps the first item on ties. An empty str never scores above 0, so
				// it yields null.
				if ((maxHits > matchedChars[usingLowerCase]) && !failure) {
					matchedStrings[usingLowerCase] = items.get(j);
					matchedChars[usingLowerCase] = maxHits;
				}
			}
		}
		return matchedStrings[0] != null ? matchedStrings[0] : matchedStrings[1] != null ? matchedStrings[1] : null;
	}
	
	public final void setSeparatorChar( int separatorChar) {
		this.separatorChar = separatorChar;
	}
	
	public final int getSeparatorChar( ) {
		return separatorChar;

	}
	
	/**
	 * Converts string value to appropriate high-level type and returns it 
	 * @param strval String source value
	 * @param type Target data type
	 * @param def 
	 * @param length
	 */
	public static Object padValue( String strval, FieldTypes.FieldType type, char def, int length ) {
		Object result = strval;
		// ALPHA and UNICODE values are right-padded with def to length; NUMERIC, DATE and TIME
		// become a NumericValue; other types keep the string.
		switch( type ) {
			case ALPHA: case  UNICODE:
				strval = StringHelper.padRight(strval, length, def);
				result = strval;
			break;

			case NUMERIC:				case DATE: case TIME:
				result = new NumericValue(strval);
			break;

			default:
			break;
		}
		
		return result;
	}

	
	/**
	 * Holds the current index while a value is scanned
	 */	
	public class Position
	{
	  public int index;

	  public Position (int index_)
	  {
	    index = index_;
	  }
	}

	
	/**
	 * DateParts and TimeParts are inner non-static classes, so instances need an enclosing
	 * FieldFormatter; createDateParts and createTimeParts supply one.
	 */
	public class DateParts {	
	    public int year;
	    public int month;
	    public int day;
	    public int dayOfYear;
	    public int weekday;

		public DateParts() {
		}
	    
		public DateParts(int year, int month, int day, int dayOfYear, int weekday) {
			super();
			this.year = year;
			this.month = month;
			this.day = day;
			this.dayOfYear = dayOfYear;
			this.weekday = weekday;
		}		
	    
	}
	
	public class TimeParts {
	    public int hours;
	    public int minutes;
	    public int seconds;

		public TimeParts() {
		}

		public TimeParts(int hours, int minutes, int seconds) {
			super();
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
		}
	    
	}

    /**
     * A part of a char array
     *
     */
    private class CharSpan {
		public char[] chars;
		public int offset;
		public int length;

		public CharSpan( char[] chars, int offset, int length) {
			super();
			this.chars = chars;
			this.offset = offset;
			this.length = length;
		}
		
	}
}
