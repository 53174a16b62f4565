package com.prirara.java.elemnts;

public class StringHelper {

	/**
	 * This method is used for encoding of identifiers containing symbols other
	 * than digits or letters. For each such a symbol it generates the sequence
	 * "_XXXX_", where XXXX is the hex representation of its unicode value.
	 */
	public static String encodeIdentifier(String identifier) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < identifier.length(); i++) {
			if (Character.isLetterOrDigit(identifier.charAt(i)))
				result.append(identifier.charAt(i));
			else {
				// For example, '-' becomes "_002d_" (toHexString gives lowercase). '_' is encoded
				// too, so encoded text has no literal underscores, and four digits always fit a
				// char.
				String hexVal = toRadixString(identifier.charAt(i), 16);
				while (hexVal.length() < 4) {
					hexVal = "0" + hexVal;
				}
				result.append("_" + hexVal + "_");
			}
		}
		return result.toString();
	}

	/**
	 * This method reverses the identifier encoding done by
	 * encodeIdentifier(...) method leaving an encoded symbol unchanged in case
	 * of inability to decode it.
	 */
	public static String decodeIdentifier(String identifier) {
		StringBuilder res = new StringBuilder();
		// Null or empty input gives "".
		if (identifier != null && identifier.length() > 0) {
			int position = 0;
			int nextpos = identifier.indexOf('_');
			// An escape needs six characters: underscore, four hex digits, underscore. For
			// example, "a_002d_b" decodes to "a-b".
			while (nextpos != -1 && nextpos + 5 < identifier.length()) {
				// no "_" directly after the presupposed escape sequence
				if (identifier.charAt(nextpos + 5) != '_') {
					// Not an escape: copy through this underscore and search again from the next
					// character.
					res.append(identifier.substring(position, nextpos + 1));
					position = nextpos + 1;
					nextpos = identifier.indexOf('_', nextpos + 1);
					continue;
				}
				res.append(identifier.substring(position, nextpos) + decodeEscape(identifier.substring(nextpos)));
				// Resume after the closing underscore.
				position = nextpos + 6;
				nextpos = identifier.indexOf('_', nextpos + 6);
			}
			res.append(identifier.substring(position));
		}
		return res.toString();
	}

	private static String decodeEscape(String escaped) {
		if (escaped != null && escaped.length() >= 5) {
			char toChar;
			try {
				// parseInt accepts both letter cases. On failure, the six raw characters are
				// returned unchanged.
				toChar = (char) Integer.parseInt(escaped.substring(1, 5), 16);
			} catch (Exception e) {
				return (escaped.substring(0, 6));
			}
			escaped = Character.toString(toChar);
		}
		return escaped;
	}

	/**
	 * end is a length counted from start. For example, "xabab" with "ab", "Z", 1, 4 gives "xZZ".
	 */
	public static StringBuilder replaceInRange(StringBuilder sb, String from, String to, int start, int end) {
		StringBuilder output = new StringBuilder();
		output.append(sb.substring(0, start));
		int i = 0;
		int iMax = end;
		while (i < iMax && i + start < sb.length()) {
			// A match must fit inside the range.
			if (sb.charAt(i + start) == from.charAt(0) && from.length() + i <= end) {
				String searchString = sb.substring(i + start, i + start + from.length());
				if (searchString.equals(from)) {
					output.append(to);
					// Skip the rest of the match; the i++ below steps past its last character.
					i = i + from.length() - 1;
				} else {
					output.append(sb.charAt(i + start));
				}
			} else {
				output.append(sb.charAt(i + start));
			}
			i++;
		}
		// Text after start + end is copied unchanged.
		if (start + end < sb.length()) {
			output.append(sb.substring(start + end));
		}
		return output;
	}

	public static int compareStrings(String string1, String string2) {
		// Case-sensitive comparison by UTF-16 code units; a null string1 throws.
		return string1.compareTo(string2);
	}

	public static int indexOfInRange(String string, String substring, int start, int length) {
		// start + length must not exceed the string length. A hit is returned as an index into the
		// whole string.
		int indexInRange = string.substring(start, start + length).indexOf(substring);
		if (indexInRange != -1) {
			indexInRange = indexInRange + start;
		}
		return indexInRange;
	}

	/**
	 * Gets <code>length</code> bytes from the array <code>buffer</code>
	 * starting from <code>startPosition</code> and constructs an integer
	 * considering the obtained bytes as a number in little-endian format.
	 */
	public static int readLittleEndian(byte[] buffer, int startPosition, int length) {
		int result = 0;
		int startPos;
		// Reads from the highest byte down. For example, bytes 0x34, 0x12 with length 2 give
		// 0x1234. Lengths above 4 shift early bytes out of the int.
		for (startPos = startPosition + length; startPos > startPosition + 1; startPos--) {
			// Adding 256 turns a negative signed byte into its unsigned value.
			int byteValue = (buffer[startPos - 1] >= 0) ? buffer[startPos - 1] :
					(((short)buffer[startPos - 1]) + 256);
			result = (result + byteValue) << 8;
		}
		result += (buffer[startPos - 1] >= 0) ? buffer[startPos - 1] :
				(((short)buffer[startPos - 1]) + 256);
		return result;
	}	

	public static String readUtf16String(byte[] buffer, int startPosition, int maxLength, Holder<Integer> endPosition) {
		StringBuilder Result = new StringBuilder("");
		char nextChar = (char) readLittleEndian(buffer, startPosition, 2);
		int i = 0;
		while (nextChar != '\0' && nextChar != '\n' && i < maxLength) {
			Result.append(nextChar);
			i = i + 1;
			nextChar = (char) readLittleEndian(buffer, startPosition + i * 2, 2);
		}
		// Two bytes per character plus two for the terminator: 3 characters from position 10 give
		// 18.
		endPosition.value = startPosition + Result.length() * 2 + 2;
		Result.deleteCharAt(Result.length() - 1);
		return Result.toString();
	}
	
	public static String toRadixString(int n, int radix) {
	    String result;
	    // Binary, octal and hex use the Integer methods, which give lowercase letters and two's
	    // complement for negative n.
	    if (radix == 2) {
	      result = Integer.toBinaryString(n);
	    } else if (radix == 16) {
	      result = Integer.toHexString(n);
	    } else if (radix == 8) {
	      result = Integer.toOctalString(n);
	    } else {
	      // Other radices collect digits least significant first and then reverse them; letters
	      // come out uppercase.
	      StringBuilder sb = new StringBuilder();
	      while (n != 0) {
	        int r = n % radix;
	        n = n / radix;
	        sb.append(digitChar(r));
	      }
	      result = sb.reverse().toString();
	    }
	    return result;
	  }
	
	private static char digitChar(int n) {
	    char result;
	    switch (Math.abs(n)) {
	      case 1:
	        result = '1';
	        break;
	      case 2:
	        result = '2';
	        break;
	      case 3:
	        result = '3';
	        break;
	      case 4:
	        result = '4';
	        break;
	      case 5:
	        result = '5';
	        break;
	      case 6:
	        result = '6';
	        break;
	      case 7:
	        result = '7';
	        break;
	      case 8:
	        result = '8';
	        break;
	      case 9:
	        result = '9';
	        break;
	      case 10:
	        result = 'A';
	        break;
	      case 11:
	        result = 'B';
	        break;
	      case 12:
	        result = 'C';
	        break;
	      case 13:
	        result = 'D';
	        break;
	      case 14:
	        result = 'E';
	        break;
	      case 15:
	        result = 'F';
	        break;
	      default:
	        result = '0';
	    }
	    return result;
	  }
	  
	  /**
	   * Both letter cases are accepted. '0' and any other character give 0.
	   */
	  public static int digitValue(char ch) {
	    int result;
	    switch (ch) {
	    case '1':
	      result = 1;
	      break;
	    case '2':
	      result = 2;
	      break;
	    case '3':
	      result = 3;
	      break;
	    case '4':
	      result = 4;
	      break;
	    case '5':
	      result = 5;
	      break;
	    case '6':
	      result = 6;
	      break;
	    case '7':
	      result = 7;
	      break;
	    case '8':
	      result = 8;
	      break;
	    case '9':
	      result = 9;
	      break;
	    case 'A':
	      // fall through
	    case 'a':
	      result = 10;
	      break;
	    case 'B':
	      // fall through
	    case 'b':
	      result = 11;
	      break;
	    case 'C':
	      // fall through
	    case 'c':
	      result = 12;
	      break;
	    case 'D':
	      // fall through
	    case 'd':
	      result = 13;
	      break;
	    case 'E':
	      // fall through
	    case 'e':
	      result = 14;
	      break;
	    case 'F':
	      // fall through
	    case 'f':
	      result = 15;
	      break;
	    default:
	      result = 0;
	    }
	    return result;
	  }
	  
	  /**
	   * There is no sign handling or validation: unknown characters count as 0 and overflow wraps.
	   * For example, "1F" in radix 16 gives 31.
	   */
	  public static int parseRadix(String n, int radix) {
	    char[] arr = n.toCharArray();
	    int result = 0;
	    for (char ch : arr) {
	      result = result * radix + digitValue(ch);
	    }
	    return result;
	  }
	  
	  /**
	   * A null argument throws inside the try, which is caught and gives false.
	   */
	  public static boolean startsWithIgnoreCase(String str, String value) {
		    boolean result = false;
		    try {
		      if (value.length() <= str.length()) {
		        result = str.substring(0, value.length())
		               .equalsIgnoreCase(value); 
		      }
		    } catch (Exception ex) {
		    }
		    return result;
		  }
	  
	  /**
	   * Checks if the string is null or empty.
	   * 
	   * @param str
	   *          the string to check, can be null
	   * @return true if string is null or empty
	   */
	  public static boolean isNullOrEmpty(String str) {
	    return str == null || str.equals("");
	  }
	  
	  /**
	   * The method trims the string from trailing empty spaces unless some other
	   * characters are provided as arguments. Returns the trimmed string or the
	   * original one if (a) the string itself or the characters parameter is null
	   * or (b) the characters parameter is empty and the string does not end with
	   * a whitespace
	   * 
	   * @param text
	   *          string to be trimmed
	   * @param characters
	   *          if not passed on then the text will be trimmed of whitespace, the
	   *          is method is zero or more characters to be trimmed.
	   * @return the trimmed string
	   */
	  public static String trimTrailing(String text, Character... characters) {
	    // Empty characters means whitespace. Null text or a null array returns text as is.
	    if (text != null && characters != null) {
	      int i = text.length();
	      boolean match = true;
	      while (match && --i >= 0) {
	        match = false;
	        if (characters.length == 0) {
	          if (Character.isWhitespace(text.charAt(i))) {
	            match = true;
	          }
	        } else {
	          // Check if this character is one of the specified characters.
	          for (int j = 0; !match && j < characters.length; j++) {
	            char c = text.charAt(i);
	            if (c == characters[j]) {
	              match = true;
	            }
	          }
	        }
	      }
	      // i is the last kept index, or -1 if everything was trimmed, which gives "".
	      text = text.substring(0, i + 1);
	    }
	    return text;
	    
	  }
	  
	  /**
	   * The method trims the string from leading empty spaces unless some other
	   * characters are provided as arguments. Returns the trimmed string or the
	   * original one if (a) the string itself or the characters parameter is null
	   * or (b) the characters parameter is empty and the string does not begin with
	   * a whitespace
	   * 
	   * @param text
	   *          string to be trimmed
	   * @param characters
	   *          if not passed on then the text will be trimmed of whitespace, the
	   *          is method is zero or more characters to be trimmed.
	   * @return the trimmed string
	   */
	  public static String trimLeading(String text, Character... characters) {
	    if (text != null && characters != null) {
	      int i = 0;
	      boolean match = true;
	      while (i < text.length() && match) {
	        match = false;
	        if (characters.length == 0) {
	          if (Character.isWhitespace(text.charAt(i))) {
	            match = true;
	            i++;
	          }
	        } else {
	          // Check if this character is one of the specified characters.
	          for (int j = 0; !match && j < characters.length; j++) {
	            char c = text.charAt(i);
	            if (c == characters[j]) {
	              match = true;
	              i++;
	            }
	          }
	        }
	      }
	      // i is the first kept index; trimming everything gives "".
	      text = text.substring(i);
	    }
	    return text;
	  }
	  
	  /**
	   * Trims the text of the specified characters. By default it trims it of
	   * whitespace characters from both ends
	   * 
	   * @param text
	   *          string to be trimmed
	   * @param characters
	   *          if not passed on then the text will be trimmed of empty whitespace
	   *          at the beginning and end, else characters are the characters to be
	   *          trimmed
	   * @return the trimmed string
	   */
	  public static String trim(String text, Character... characters) {
	    // Trims leading first, then trailing; null text stays null.
	    String trimLeading = trimLeading(text, characters);
	    String trimTrailing = trimTrailing(trimLeading, characters);
	    return trimTrailing;
	  }
	  
	  /**
	   * Appends the specified character (0 or more times) to the end of StringBuilder
	   * 
	   * @param sb
	   *          the StringBuilder that we want to append the characters to
	   * @param c
	   *          the character to be appended
	   * @param n
	   *          the number of times that the character will be appended or 0 to
	   *          not modify anything
	   * @return the StringBuilder object with the value that we want appended to the
	   *         end
	   */
	  public static StringBuilder appendRepeated(StringBuilder sb, char c, int n) {
	    // Works on a copy, so sb is unchanged; n of 0 or less returns a plain copy.
	    StringBuilder result = new StringBuilder(sb.toString());
	    for (int i = 0; i < n; i++) {
	      result.append(c);
	    }
	    return result;
	  }
	  
	  /**
	   * Inserts <code>valueToInsert</code> into <code>sourceString</code> at index <code>i</code> and returns the result
	   * @param sourceString the string where the insertion is made 
	   * @param i the index where the insertion should be made
	   * @param valueToInsert the value to be inserted
	   * @return the sourceString with the <code>valueToInsert</code> inserted at index <code>i</code>. The start index is at 0
	   */
	  public static String insertAt( String sourceString, int i, String valueToInsert) {
		  // i must be from 0 to the length; i equal to the length appends.
		  return sourceString.substring(0,i) + valueToInsert + sourceString.substring(i);
	  }
	  
	  /**
	   * Pads the inputStr with padChar until the size is maxSize.
	   * 
	   * @param inputStr the input String to be procesed
	   * @param maxSize the desired size of the String after the method execution
	   * @param padChar the char used for padding
	   * @return the updated string
	   */
	  public static String padLeft(String inputStr, int maxSize, char padChar) {

		  // Strings already maxSize or longer are returned unchanged, and null stays null.
		  return org.apache.commons.lang3.StringUtils.leftPad(inputStr, maxSize, padChar);
	 }
	  
	  /**
	   * Pads the inputStr with padChar until the size is maxSize.
	   * 
	   * @param inputStr the input String to be procesed
	   * @param maxSize the desired size of the String after the method execution
	   * @param padChar the char used for padding
	   * @return the updated string
	   */
	  public static String padRight(String inputStr, int maxSize, char padChar) {
		  return org.apache.commons.lang3.StringUtils.rightPad(inputStr, maxSize, padChar);
	  }	  
}
