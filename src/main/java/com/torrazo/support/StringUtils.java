package com.torrazo.support;

import com.prirara.java.elemnts.Holder;

import java.util.ArrayList;
import java.util.regex.Pattern;

/*** String  specific utilities  
 * 
 */

public class StringUtils {
	
	/**
	 * skip trailing spaces in the str (substring) from beginning to offset
	 * 
	 * @param offset
	 * @return the offset in the substring after the last non-blank, or -1 if offset is beyond the string
	 */
	public static int skipTrailingSpaces(String str, int offset)
	{
		final char SPACE_CHAR = ' ';
		
		if (offset > 0)
		{
			if (offset > str.length())
				offset = -1;
			else
			{
				// skip trailing spaces
				while ((offset > 0) && (SPACE_CHAR == str.charAt(offset - 1)))
					--offset;
			}
		}

		return offset;
	}	
	/**
	 * Return new string which is a copy of the source string it the specified position where
	 * partly (or fully) overwritten by the specified string.
	 * 
	 * @param strToProvideSubstring
	 *            - string to overwrite
	 * @param startWriteIndex
	 *            - position in strToProvideSubstring where overwriting should start
	 * @param stringToTakeSubstringFrom
	 *            - string from where substring will be taken
	 * @param startTakeIndex
	 *            - position in the strToOverwrite from where substring will be taken
	 * @param lengToCopy
	 *            - number of character which will written from stringToTakeSubstringFrom to strToOverwrite
	 * @return new string which is copy of specified string with certain part overwritten
	 */
	public static String overwriteSubstring(String strToProvideSubstring, int startWriteIndex, 
											String stringToTakeSubstringFrom, int startTakeIndex, int lengToCopy) {
		StringBuilder strBldrNewString = new StringBuilder(strToProvideSubstring.length() + lengToCopy);
		
		if (TextWidth.isJapanese() &&
			strToProvideSubstring.length() < startWriteIndex) {
			strBldrNewString.append(strToProvideSubstring);
			int spaceIndex = strToProvideSubstring.length();
			while (spaceIndex < startWriteIndex)
			{
				strBldrNewString.append(' ');
				spaceIndex++;
			}
		}
		else {
			strBldrNewString.append(strToProvideSubstring.substring(0, startWriteIndex));
		}
		strBldrNewString.append(stringToTakeSubstringFrom.substring(startTakeIndex, startTakeIndex + lengToCopy));
		
		try {
			strBldrNewString.append(strToProvideSubstring.substring(strBldrNewString.length()));
		}
		catch (Exception ex) {
			// nothing of the source string remains after the overwritten part
		}
		
		return strBldrNewString.toString();
	}	
	
	/**
	 * Return new string which is a copy of the source string with the specified characters 
	 * put into the specified position
	 * 
	 * @param strToProvideSubstring
	 *            - string to overwrite
	 * @param startWriteIndex
	 *            - position in strToProvideSubstring where overwriting should start
	 * @param stringToTakeSubstringFrom
	 *            - string from where substring will be taken
	 * @param startTakeIndex
	 *            - position in the strToOverwrite from where substring will be taken
	 * @param lengToCopy
	 *            - number of character which will written from stringToTakeSubstringFrom to strToOverwrite
	 * @return new string which is copy of specified string with certain part overwritten
	 */
	public static String insertSubstring(String strToProvideSubstring, int startWriteIndex, 
										   String stringToTakeSubstringFrom, int startTakeIndex, int lengToCopy) {
		// Buffer which will be filled with substring to add at position startWriteIndex
		StringBuilder substringToAddBuffer = new StringBuilder(strToProvideSubstring.substring(0, startWriteIndex));

		if (startTakeIndex + lengToCopy < stringToTakeSubstringFrom.length())
			substringToAddBuffer.append(stringToTakeSubstringFrom.substring(startTakeIndex, startTakeIndex + lengToCopy));
		else
			substringToAddBuffer.append(stringToTakeSubstringFrom.substring(startTakeIndex));
		
		if ((strToProvideSubstring.length() - startWriteIndex - lengToCopy) > 0) // if characters remain in the str to provide substring after startWriteIndex and length to replace
			substringToAddBuffer.append(strToProvideSubstring.substring(startWriteIndex + lengToCopy));
		
		// return full substring composed from substring of strToProvideSubstring and part substring from stringToTakeSubstringFrom
		return substringToAddBuffer.toString();
	}

	/**
	 * Copy characters between two character arrays
	 * 
	 * @param destStr
	 *            the destination array.
	 * @param destPos
	 *            position in the destination char array
	 * @param sourceStr
	 *            the source array
	 * @param sourcePos
	 *            position in the source char array
	 * @param len
	 *            number of character to copy
	 */
	public static void copyChars(char[] destStr, int destPos, char[] sourceStr, int sourcePos, int len ) {
		while (len > 0 && destPos < destStr.length && sourcePos < sourceStr.length) {
			destStr[destPos] = sourceStr[sourcePos]; 
			++sourcePos; ++destPos; --len;
		}
	}
	
	
	/**
	 * insert specified characters into the source string at specified position
	 * 
	 * @param sourceStr
	 *            	           source string
	 * @param position
	 *            	the position where to insert characters
	 * @param c
	 *            	   the character to insert 
	 * @param len
	 *            	number of characters to insert
	 * @return string result
	 */
	public static String insertChars(String sourceStr, int position, char c, int len) {
		StringBuilder strBldrNewString = new StringBuilder(sourceStr.substring(0,position));
		while(len > 0 ){
			strBldrNewString.append(c);
			--len;
		}
		
		if (strBldrNewString.length() < sourceStr.length())
			strBldrNewString.append(sourceStr.substring(strBldrNewString.length()));
		
		return strBldrNewString.toString();
	}
	
	/**
	 * set characters from given position with specified number 
	 * 
	 * @param fillStr
	 *            	        the destination char array for the fill
	 * @param position
	 *            			the position where to insert characters
	 * @param fillChar
	 *            	   the character to set 
	 * @param len
	 *            	number of characters to set with
	 */
	public static void fillChars(char[] fillStr, int position, char fillChar, int len) {
		while(len > 0 && position < fillStr.length){
			fillStr[position] = fillChar;
			--len; ++position;
		}
	}
	
	/**
	 * 
	 * @param strToProcess - the string of type String in which we should search
	 * @param subStr - the string of type String we should search for
	 * @return - if the sub string is contained in the original string return all the chars from the substring till the end 
	 * if substring isn't contained return null
	 */
	public static String substringFrom(String strToProcess, String subStr) {
		String substringFromStr = null;
		int subStrIndex = strToProcess.indexOf(subStr);
		if (subStrIndex >=0) //substring contained in the string we search.
		{
			substringFromStr = strToProcess.substring(subStrIndex);
		}
		return substringFromStr;
	}
	
	/**
	 * 
	 * @param strBldr - string which should be reversed
	 * @return reversed string
	 */
	public static StringBuilder reverseBuilder(StringBuilder strBldr)
	{
        char[] reverseArray = strBldr.reverse().toString().toCharArray();
        StringBuilder reverseStr = new StringBuilder(new String(reverseArray));
        return reverseStr;
	}
	
	public static String trimTrailingSpaces(String s) {
        if (s != null && s.length() != 0) {
        	int i = s.length() - 1;
            for (; i >= 0 && s.charAt(i) == ' '; --i);
            ++i;

            if (i < s.length()) {
            	s = s.substring(0, i);
            }
        }

        return s;
    }
	
	public static String trimLeadingSpaces(String str)
	{
		if ( (str != null) && (str.length() != 0)){
			int len = str.length();
			int st = 0;

			while ((st < len) && (str.charAt(st) == ' '))
				st++;
			
			if (st > 0)
				str = str.substring(st);
		}
		return str;
	}
	
	/***
	 * trim the delimiter from begin and end of str
	 * @param strToProcess to handle
	 * @param delimiter to remove from begin and end
	 * @return the trimmed string, or null if nothing is left
	 */
	public static String trimDelimiter(String strToProcess, String delimiter) {
		String result = strToProcess;
		if (result.startsWith(delimiter))
			result = result.substring(delimiter.length());
		if (result.endsWith(delimiter))
			result = result.substring(0, result.length() - delimiter.length());
		if (result.length() == 0) // empty
			result = null;
		return result;
	}
	
	private static String padBuffer = null;
	public static String padRight(String s, int len) {
		int diff = len - s.length();
		if (diff > 0) {
			if (padBuffer == null || padBuffer.length() < diff) {
				padBuffer = appendChars(padBuffer, ' ', diff);
			}
			StringBuilder sb = new StringBuilder(len);
			s = sb.append(s).append(padBuffer, 0, diff).toString();
		}
		return s;
	}
    
    /**
     * Appending a character n times to given string 
     * @param input
     * @param c - char to append
     * @param n - how much to append
     * @return input string +n times the character appended
     */
    public static String appendChars(String input, char c, int n) { 
	    StringBuilder strb = new StringBuilder(input == null ? "" : input);
		for (int i = 0; i < n; ++i) {
	    	strb.append(c);
	    }
	    return strb.toString();
    }
    
    /**
     * split String by a delimiter
     * @param str input string to split
     * @param delimiter a single delimiter char taken literally, or several chars each of which delimits
     * @return array<String> of each string that was delimited
     */
    public static String[] splitLiteral(String str, String delimiter) {
        if (delimiter.length() == 1) {
            return str.split(Pattern.quote(delimiter), -1);
        }
        return str.split( "[" + Pattern.quote(delimiter) +"]", -1); // split on any of the delimiter chars
    }
    
    
    
	    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	   /**
	     * Return the hexadecimal representation of a string. Only the low byte of each
	     * char is converted.
	     * 
	     * @param strToInvoke
	     *            a string
	     * @param charSize
	     *            2 for two hex digits per character, 4 for four hex digits (the upper two are always '0')
	     * @return representation of strToInvoke in upper-case hexadecimal format
	     */
	public static String toHex(String strToInvoke, int charSize)
	    {	    
	    //The sole parameter to this function is required to be either 2 or 4
		MiscUtils.assertTrue(charSize == 2 || charSize == 4);
	    
	    char[] chars = strToInvoke.toCharArray();
	    char[] result = new char[strToInvoke.length() * charSize];
	    if (charSize == 2) { 
	        for (int i = 0; i < strToInvoke.length(); i++) {
	            // only the low byte of the character is used
	            int value = chars[i] & 0xff;
	            result[i * 2] = HEX_DIGITS[value >>> 4];
	            result[i * 2 + 1] = HEX_DIGITS[value & 0xf];
	        }
	        
	        return new String(result);
	    }
	    
	    for (int i = 0; i < strToInvoke.length(); i++) {
	        int value = chars[i] & 0xff;
	        result[i * 4] = HEX_DIGITS[0]; 
	        result[i * 4 + 1] = HEX_DIGITS[0];
	            
	        result[i * 4 + 2] = HEX_DIGITS[value >>> 4];
	        result[i * 4 + 3] = HEX_DIGITS[value & 0xf];
	    }
	    
	    return new String(result);
	}
	
	
	    /**
	     * Return a new string derived from the specified string by replacing each occurrence of
	     * the given substring with the new substring.
	     * 
	     * @param str
	     *            input string
	     * @param searchStr
	     *            search substring
	     * @param replacementStr
	     *            new substring that replaces occurrences of <code>searchStr</code>
	     * @return new string with all occurrences of <code>searchStr</code> in <code>str</code>
	     *         replaced by <code>replacementStr</code>
	     */
	    public static String replaceAll(String str, String searchStr, String replacementStr) {
	        int index = 0;
	        int i = str.indexOf(searchStr);

	        if (i == -1)
	            return str;

	        StringBuilder bstr = new StringBuilder(str.length());

	        while (i != -1) {
	            final String prefix = str.substring(index, index + i - index);
	            bstr.append(prefix + replacementStr);
	            index = i + searchStr.length();
	            i = str.indexOf(searchStr, index);
	        }

	        bstr.append(str.substring(index));
	        return bstr.toString();
	    }

	    /**
	     * Replace one or more occurrences of a list of substrings with a list of new strings. If
	     * the list of substrings occur multiple times, all occurrences are replaced.
	     * 
	     * @param str
	     *            a string
	     * @param searchStrs
	     *            strings to search for
	     * @param replacementStrs
	     *            strings to replace the search strings with
	     * @return the <code>str</code> string with all occurrences of all members replaced
	     */
	    public static String replaceEach(String str, String[] searchStrs, String[] replacementStrs) {
	        String[] remainingSearchStrs = new String[searchStrs.length];
	        System.arraycopy(searchStrs, 0, remainingSearchStrs, 0, searchStrs.length);

	        Holder<Integer> foundAtIndex = new Holder<Integer>(0);

	        int nextIndex = indexOfEarliest(str, remainingSearchStrs, 0, foundAtIndex);
	        boolean done = nextIndex == -1;
	        int index = 0;
	        int searchIndex = foundAtIndex.value;

	        if (done)
	            return str;

	        StringBuilder bstr = new StringBuilder(str.length());

	        while (nextIndex != -1) {

	            String prefix = str.substring(index, index + nextIndex - index);
	            bstr.append(prefix
	                    + replacementStrs[searchIndex]);

	            index = nextIndex + remainingSearchStrs[searchIndex].length();

	            foundAtIndex = new Holder<Integer>(searchIndex);
	            nextIndex = indexOfEarliest(str, remainingSearchStrs, index, foundAtIndex);
	            searchIndex = foundAtIndex.value;
	        }

	        bstr.append(str.substring(index));
	        return bstr.toString();
	    }

	    /**
	     * Return position of the earliest occurrence of a list of substrings that start at or
	     * after a specified location.
	     * 
	     * @param str
	     *            input string
	     * @param searchStrs
	     *            substrings to search for; substrings no longer found are set to null
	     * @param start
	     *            position at which to start searching
	     * @param foundAtIndex
	     *            receives the index of the found substring, or -1
	     * @return position of earliest occurrence, or -1 if none is found
	     */
	    private static int indexOfEarliest(String str, String[] searchStrs, int start,
	            Holder<Integer> foundAtIndex) {
	        int best = -1;

	        for (int i = 0; i < searchStrs.length; i++) {
	            if (searchStrs[i] == null)
	                continue;
	            int trial = str.indexOf(searchStrs[i], start);
	            if (trial == -1)
	                searchStrs[i] = null;
	            else if (trial < best || best == -1) {
	                best = trial;
	                foundAtIndex.value = i;
	            }
	        }

	        if (best <= -1) {
	            best = -1;
	            foundAtIndex.value = -1;
	        }

	        return best;
	    }
	    
	    public static String replaceNthOccurrence
	    (
	        String   strStr,                // in param
	        String   strStrToReplace,       // in param                               
	        int      num,                   // in param
	        String   strStrToReplaceWith    // in param
	    )
	    {
	        int           iPos;
	        int           iTempPos;
	        int           iNumOcc = 0;
	        String        strLeft;
	        int           iLen = strStrToReplace.length();

	        if (strStrToReplaceWith == null)
	        {
	        	return strStr;
	        }
	        
	        // Initialise iPos to 0 to start the search from the first pos
	        iPos = 0;
	        while (iNumOcc < num && iPos != -1)
	        {
	            iTempPos = iPos; // temp position for after this location
	            iTempPos += iNumOcc == 0? 0:iLen;
	            // Get the position of search string starting after the previous occurrence
	            iPos = strStr.indexOf(strStrToReplace, iTempPos);

	            ++iNumOcc; // Increment this after the above search
	        }

	        // Now iPos > -1 means the search was successful
	        if (iPos != -1)
	        {
	            strLeft = strStr.substring(0, iPos);
	            strStr = strLeft + strStrToReplaceWith + strStr.substring(iPos+iLen, iPos+iLen+strStr.length()-(iLen+iPos));
	        }

	        return strStr;
	    }
	
		public static String escapeSpecialChars(String strToProcess, char escapeDirectionType) {
			String arr_sStrSpecialChars[] = {"\\", "-", ","};
			String[] arr_sStrRepStrings={"\\\\","\\-","\\,"};
			String[] arr_sStrEncodedStrings={new String("&#092;"), new String("&#045;"), new String("&#044;")};
			switch (escapeDirectionType) {
			case '\u0001':
				strToProcess = replaceEach(strToProcess, arr_sStrSpecialChars, arr_sStrEncodedStrings);
				break;
			case '\u0002':
				strToProcess = replaceEach(strToProcess, arr_sStrRepStrings, arr_sStrEncodedStrings);
				break;
			case '\u0003':
				strToProcess = replaceEach(strToProcess, arr_sStrEncodedStrings, arr_sStrSpecialChars);
				break;
			case '\u0004':
				strToProcess = replaceEach(strToProcess, arr_sStrEncodedStrings, arr_sStrRepStrings);
				break;
			case '\u0005':
				strToProcess = replaceEach(strToProcess, arr_sStrRepStrings, arr_sStrSpecialChars);
				break;
			}
			return strToProcess;

		}
	
	/**
	 * Convert escapes in the string to actual characters.
	 * If no escapes are found the string is returned unchanged.
	 * @param str - the string to process
	 * @return resultant string
	 */
	public static String unescapeString(String str) {
		if (EscapeProcessor.needsProcessing(str))
		{
			EscapeProcessor escapeProcessor = new EscapeProcessor();
			StringBuilder strBuilder = new StringBuilder("");
			escapeProcessor.process(str, strBuilder);
			str = strBuilder.toString();
		}
		return str;
	}
	
	/**
	 * Converts a string to a wildcard search pattern.
	 * 
	 * @param str - the string to process
	 * @param length - the length of the constructed string.
	 * @param filler - the char that replaces '?' and fills the rest of the pattern after '*'
	 * @return resultant string
	 */
	public static String toWildcardPattern(String str, int length, char filler) {
		boolean star = false;
		boolean escape = false;
		
		str = com.prirara.java.elemnts.StringHelper.padRight(str, length, ' ');

		StringBuilder strBuilder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			switch (c) {
			case '*' : 
				if (escape) 
					strBuilder.append(str.charAt(i));
				else {
					strBuilder = com.prirara.java.elemnts.StringHelper.appendRepeated(strBuilder, filler, length - strBuilder.length());
					star = true;
				}
				escape = false;
				break;
			case '?' :
				strBuilder.append(filler);
				escape = false;
				break;
			case '\\' : 
				boolean isComingDontCareChar = (i + 1 >= length || str.charAt(i + 1) == '*' || str.charAt(i + 1) == '\\');
				if (!isComingDontCareChar || escape)
					strBuilder.append(str.charAt(i));
				escape = !escape;
				break;
			default :
				strBuilder.append(str.charAt(i));
				escape = false;
			}
			if (star)
				break;
		}
						
		// trim trailing null chars that may be included in the result.
		return com.prirara.java.elemnts.StringHelper.trimTrailing(strBuilder.toString(), new Character[] { '\0' });
	}
	
	/**
	 * pads the src String with the specified char, from left, to make its length equal to length.
	 *   
	 * @param str - source String to fill
	 * @param length - length of the String should be result
	 * @param filler - the char to fill with if str.length() < length
	 */
	public static String padLeft(String str, int length, char filler)
	{
		while (length > str.length())
		{
			str = filler + str;
		}
		return str;
	}
	
	/**
	 * For given index in a string, continue backwards until no more transparent spaces
	 * @param strHayStack
	 * @param nStart
	 * @return the string up to the index with the trailing spaces removed
	 */
	public static String truncateAt(String strHayStack, int nStart) {
		return strHayStack.substring(0, skipTrailingSpaces(strHayStack, nStart));
	}
	
	/**
	 * Apply escapeSpecialChars with the given direction to every string of the list.
	 * 
	 * @param strArr
	 *            array of strings to be escaped where needed
	 */
	public static void escapeList(ArrayList<String> strArr, char direction) {		
		if (strArr != null) {
			int strArrCount = strArr.size();
			for (int i = 0; i < strArrCount; i++) {
				String str = strArr.get(i);
				str = escapeSpecialChars(str, direction);
				strArr.set(i, str);
			}
		}
	}

}
