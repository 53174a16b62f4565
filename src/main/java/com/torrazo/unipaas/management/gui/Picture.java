/*
 * Compiles a field's picture (mask) string into a buffer of per-position codes and a set of format
 * flags, which the rest of the GUI reads through the getters and the position tests at the end.
 * The constructor runs the type-specific parser twice over the same picture. The first pass runs
 * in measuring mode, where appendRun only totals storedLength. After every flag is reset, the
 * second pass writes codes into a buffer sized to that total. Codes below 32 mark input slots of a
 * kind (1 for 'X' or bare counts, 2 for 'U', 3 for 'L', 4 for numeric cells, higher ones for date,
 * time and wide-character slots), while any other value is a literal character fixed in place.
 * Separators, the date order letter and the decimal point come from the shared env settings, and
 * buildPicture derives a picture from a sample value when none is given.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MonthLengths;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.scan.CharSource;

public class Picture {

	/**
	 * Loaded once when the class initializes and shared by every instance; it supplies the date
	 * order letter, the date and time separators and the decimal and grouping characters.
	 */
	private static CharSource settings;
	
	static {
		settings = ClientManager.getEnvSettings();
		}

	/**
	 * Starts empty; parseNumeric seeds it with "-", and a '-' section in the picture clears it and
	 * supplies its own text.
	 */
	private final StringBuilder negativeText = new StringBuilder();
	
	private final StringBuilder negativeSuffix = new StringBuilder();
	
	private final StringBuilder positiveText = new StringBuilder();
	
	private final StringBuilder positiveSuffix = new StringBuilder();

	/**
	 * -1 means unset; only the Japanese-locale paths in parseAlpha and parseRepeatDigit assign it.
	 */
	private int weekFormat = -1;
	
	/**
	 * Zero until a parser assigns it; parseNumeric defaults both this and suppressChar to a space
	 * before reading 'P' or 'Z'.
	 */
	private char padChar = 0;
	
	private char suppressChar = 0;

	private FieldType type;
	private char[] pictureChars;
	/**
	 * Cursor into pictureChars shared by every parse helper; each helper advances it past what it
	 * consumes, so they must run one after another on the same scan.
	 */
	private int position;
	/**
	 * The storedLength counted by the measuring pass, used as the buffer capacity; it is still 0
	 * while that pass runs.
	 */
	private int maxLength;
	/**
	 * Widths of the sign text reserved before and after the digits of a numeric picture.
	 */
	private int leadLength;
	private int displayLength;
	private int trailLength;
	private boolean wasReset;
	private boolean timeFlag;

	private int integerDigits;
	private boolean alpha;
	private boolean padded;
	private boolean zeroSuppressed;
	private boolean commaSeparated;
	private int fractionDigits;
	private boolean leadingDecimal;
	private boolean hasDecimal;
	private boolean noSign;
	private boolean hidden;
	private boolean leadingSign;
	/**
	 * Total cell count, accumulated only while measuring is true.
	 */
	private int storedLength;
	/**
	 * Number of cells filled with literal characters by parseLiteral.
	 */
	private int literalLength;
	/**
	 * Cells emitted in the second pass; appendRun counts whole runs even when it clips writes at
	 * maxLength, so this can exceed the buffer length.
	 */
	private int outputLength;
	private boolean unusedFlag;
	private char[] buffer;
	/**
	 * True only during the first pass inside measureLength; while it is set, buffer is null and
	 * appendRun writes nothing.
	 */
	private boolean measuring;

	/**
	 * For BLOB types nothing is parsed and pictureChars and buffer stay null. For all other types
	 * measureLength must run first, because it sets maxLength before applyType allocates the
	 * buffer.
	 */
	public Picture(String pic, FieldType type, int dateFormat) {
		this.type = type;
		if (this.type == FieldType.BLOB || this.type == FieldType.BLOB_VECTOR) { 
			if (pic.trim().length() != 0) {
				ClientEventHub.logTrace("PIC.PIC the picture of BLOB must be empty string");
			}
				
		} else {	
			this.pictureChars = pic.toCharArray();
			position = 0;
			maxLength = measureLength(dateFormat);
			applyType(dateFormat);
		}
		
	}


	public final boolean getHidden() {
		return hidden; 
	}

	public final boolean getBlankIfZero() {
		return blankIfZero; 
	}		
	
	
	public final boolean getCommaSeparated() {
		return commaSeparated;
	}

	
	public final boolean getLeadingSign() { 
	  return leadingSign;
	}

	
	public final boolean getPadded() { 
	  return padded;
	}	

	
	public final char getPadChar() {
		return padChar;
	}
	
	
	public final boolean getZeroSuppressed() { 
	  return zeroSuppressed;
	}	

	
	public final char getSuppressChar() {
		return suppressChar;
	}
	
	
	public final boolean getTimeFlag() { 
	  return timeFlag;
	}	
	
	
	public final boolean getAlpha() {
		return alpha;
	}
	
	
	public final boolean getHasDecimal() {
		return hasDecimal;
	}
	

	public final int getLiteralLength() {
		return literalLength;
	}

	
	public final int getIntegerDigits() {
		return integerDigits; 
	}
	

	public final int getFractionDigits() {
		return fractionDigits; 
	}	
	

	public final int getDisplayLength() {
		return displayLength;
	}	

	
	public final int getOutputLength() {
	  return outputLength;
	}		

	
	public final int getStoredLength() {
		return storedLength;
	}

	
	public final boolean getLeadingDecimal() {
		return leadingDecimal;
	}
	
	
	public final String getPositiveText() {
		return positiveText.toString();
	}
	

	public final String getPositiveSuffix() {
		return positiveSuffix.toString();
	}
	
	
	public final String getNegativeText() {
		return negativeText.toString();
	}


	public final String getNegativeSuffix() {
		return negativeSuffix.toString();
	}

	public final String getBuffer() {
		return new String(buffer);
	}

	
	public final String getPictureChars() {
		return new String(pictureChars);
	}



	public final FieldType getType() {
		return type;
	}
	
	
	
	public final int getWeekFormat() {
		return weekFormat;
	}

	/**
	 * Set by 'N' in a numeric picture; it also makes the negative texts count toward the reserved
	 * sign width.
	 */
	private boolean blankIfZero;
		
	
	/**
	 * The argument is the date format index, forwarded only to parseDate and used there to look up
	 * the order letter in settings.
	 */
	private void applyType(int size) { 
		// Allocation happens only in the second pass, so the measuring pass must never index
		// buffer.
		if (!measuring) 
			buffer = new char[maxLength];

			switch (type) {
			case ALPHA:
			case UNICODE:
					parseAlpha();
				break;
			case DATE:
					parseDate(size);
				break;
			case TIME:
					parseTime();
				break;
			case NUMERIC:
					parseNumeric();
				break;
			case BOOLEAN:
					parseBoolean();
				break;
	
			case BLOB_VECTOR:
				break;
			default:
				break;
			}

	}
	
	/**
	 * Reads the picture as a sequence of letters, each optionally followed by a count. For
	 * example, "U3X2" yields codes 2,2,2,1,1.
	 */
	private void parseAlpha() {

		while (position < pictureChars.length) {
			char currChar = pictureChars[position];
			
		switch (currChar) {
		case 'X':
		case 'U':
		case 'L':
		case '#':
			// Maps the letter to its slot code: 'X' gives 1, 'U' gives 2 for upper case, 'L' gives
			// 3 for lower case and '#' gives 4.
			int control = 0;

			switch (currChar) {
			case 'X':
				control = 1;
				break;
			case 'U':
				control = 2;
				break;
			case 'L':
				control = 3;
				break;
			case '#':
				control = 4;
				break;
			}
			position++;
			try {
				// readNumber returns 1 when no digits follow, so a bare letter occupies one cell.
				appendRun(control, readNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 'A':
			alpha = true;
			position++;
			break;

		case 'H':
			position++;
			// Whether the field is hidden depends on the next character from the env settings, not
			// on the picture.
			checkHidden();
			break;

		default:
			if (TextWidth.isMultiByte()) {
				boolean isJapan = TextWidth.isJapanese();
				// In a Japanese locale, 'K' followed by a digit sets weekFormat and emits no
				// cells.
				if (currChar == 'K' && isJapan && parseRepeatDigit()) {
					break;
				}
				// Wide-character slot letters map to codes 28 to 31, but only when the settings
				// reader reports it is at its end.
				if (settings.isAtEnd()) {
					control = 0;
					switch (currChar) {
					case 'J':
						control = 28;
						break;
					case 'T':
						control = 29;
						break;
					case 'G':
						control = 30;
						break;
					case 'S':
						control = 31;
						break;
					}
					if (control != 0) {
						// The first J or G picks week format 1 and the first S picks 15, unless
						// 'K' already set one.
						if (weekFormat == -1 && isJapan) {
							switch (control) {
							case 28:
							case 30:
								weekFormat = 1;
								break;
							case 31:
								weekFormat = 15;
								break;
							}
						}
						
						position++;
						try {
							appendRun(control, readNumber());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}

			// A bare count such as "10" yields ten code-1 cells.
			if (TextWidth.isAsciiDigit(currChar)) {
				try {
					appendRun(1, readNumber());
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				parseLiteral();
			}
		}

	}
	
	// A picture that produced no cells becomes one run of code 1 covering the measured length.
	if (outputLength == 0) {
		appendRun(1, maxLength);
	}

	// Unless noSign is set, literal cells are subtracted, so "X3-1X2" gives outputLength 6 and
	// displayLength 5.
	displayLength = outputLength;
	if (!noSign) {
		displayLength -= literalLength;
	}
}
	
	/**
	 * Numeric pictures use code 4 for every digit, separator and decimal cell. Sign text is
	 * reserved as extra code-4 cells before and after the digits, and integerDigits and
	 * fractionDigits are totalled along the way.
	 */
	private void parseNumeric() {		
		
		suppressChar = padChar = ' ';

		negativeText.append('-');
	
		int roomForSign = 1;
		int numDigits = 0;
		int runLength = 0;

		// Pre-scan so a 'C' anywhere before the first sign section already affects the first digit
		// run. It stops at a sign because sign text may itself contain 'C'.
		for (int i = 0; i < pictureChars.length; i++) {
			if (pictureChars[i] == '+' || pictureChars[i] == '-') {
				break;
			}
			else if (pictureChars[i] == 'C') {
				commaSeparated = true;
			}
			else if (pictureChars[i] == '\\' || pictureChars[i] == 'P') {
				// Skips the escaped character or the pad character, so neither can be mistaken for
				// a 'C'.
				i++;
			}
		} 
		
		while (position < pictureChars.length) {
			int ch = pictureChars[position];
			
			switch (ch) {
			case 'C':
				position++;
				commaSeparated = true;
				break;
									
			case 'L':
				position++;
				leadingSign = true;
				break;
									
			case 'N':
				position++;
				blankIfZero = true;
				break;
				
			// The character right after 'P' is taken as the pad character; 'Z' below treats the
			// suppress character the same way.
			case 'P':
				position++;
				padded = true;
				if (position < pictureChars.length)
					padChar = pictureChars[position++];
				break;
					
			case 'A':
				position++;
				alpha = true;
				break;
			
			case '.': {
				position++;
				// '.' does not go through appendRun, so it is counted here in the measuring pass.
				if (measuring) {
					storedLength++;
				} 
				
				hasDecimal = true;
				// Guard needed because maxLength is 0 in the measuring pass.
				if (outputLength < maxLength) { 
					buffer[outputLength] = 4;
				}
									
				if (outputLength == 0) {
					leadingDecimal = true;
				}							
				outputLength++;
				break;
							}
			
			case 'Z':
				position++;
				zeroSuppressed = true;
				if (position < pictureChars.length)
					suppressChar = pictureChars[position++];
				break;
					
			case '+':
			case '-':
				parseSignSection();
				break;
					
			default:
				try {
					if (TextWidth.isAsciiDigit((char) ch) || ch == '#') {
						int start = position;
						
						if (ch == '#') {
							// Steps past the '#' so readNumber reads any count written after it.
							ch = ++position;
						}
						
						numDigits = readNumber();
						appendRun(4, numDigits);					
						
						if (pictureChars[start] == '#') {
							// For a '#' without a count, the length of the whole '#' run is
							// measured from its start, without moving the cursor.
							if (numDigits == 1) {
								int save = position;
								
								position = start;
								runLength = countRepeats();
								position = save;								
							}
							
							// the first run of '#' gets the thousands separators
							if (roomForSign != 0 && (runLength > 0 || numDigits > 1)) { 
								// Example: "####" with 'C' gives a run of 4, so the first '#' adds
								// (4-1)/3 = 1 separator cell, making 5 cells for 4 integer digits.
								int groupDigits = numDigits > 1 ? numDigits : runLength;
								if (commaSeparated && !hasDecimal) {
									appendRun(4, (groupDigits - 1) / 3);
								}
								roomForSign = 0;
								runLength = groupDigits;
							}
						} else if (commaSeparated && !hasDecimal) {
							// Example: "7C" emits 7 digit cells plus (7-1)/3 = 2 separator cells,
							// 9 in all.
							appendRun(4, (numDigits - 1) / 3);
						}
						
						if (hasDecimal) {
							fractionDigits += numDigits;
						} else {
							integerDigits += numDigits;
						}	
						
					} else {
						parseLiteral();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
								
		leadLength = positiveText.length();
		trailLength = positiveSuffix.length();
		
		// With 'N', room is reserved for whichever of the positive and negative texts is longer.
		if (blankIfZero) {
			if (negativeText.length() > leadLength) {
				leadLength = negativeText.length();
			}
			
			if (negativeSuffix.length() > trailLength) {
				trailLength = negativeSuffix.length();
			}			
		}
						
		// No digits at all: the digits fill a width of 100 minus the sign text. For an empty
		// picture that is 100 integer digits, or 75 digits when comma-separated.
		if ((integerDigits == 0) && (fractionDigits == 0)) {	
			numDigits = 100-leadLength-trailLength;
			
			if (outputLength < numDigits) {
				integerDigits = numDigits - outputLength;
				if (commaSeparated) {
					integerDigits -= integerDigits/4;
				}
				appendRun(4, integerDigits);	
			}										
		}

		if (commaSeparated) {
			
			// These grouping cells are added and then taken back from outputLength, so in the
			// second pass the net length is unchanged, while in the measuring pass they still
			// raise storedLength.
			numDigits = (integerDigits-1)/3;
			appendRun(4, numDigits);
			outputLength -= numDigits;
		}						

		numDigits = leadLength;

		// Shifts the existing codes right by the lead width and fills the freed front cells with
		// code 4. For example, a lead of 1 turns four digit cells into five. If the shift would
		// not fit, the buffer is left as is but outputLength still grows.
		if (numDigits > 0 && buffer != null) {
			if (outputLength + numDigits <= maxLength) {
				for (int i = outputLength - 1; i >= 0; i--) {
					buffer[i + numDigits] = buffer[i];
				}
				
				for (int i = 0; i < numDigits; i++) {
					if (buffer != null && i < buffer.length) { 
						buffer[i] = 4;
					}
				}
			}
			
			outputLength += numDigits;
		}
			
		// Trailing sign room is appended as code-4 cells after the digits. The measuring pass
		// skips both blocks because buffer is null, and measureLength adds lead and trail itself.
		numDigits = trailLength;
		if (numDigits > 0 && buffer != null) {
			if (outputLength + trailLength <= maxLength) {
				for (int i = 0; i < trailLength; i++) {
					buffer[outputLength + i] = 4;
				}
			}
			
			outputLength += numDigits;
		}
	
	}

		// run codes: YY=5, YYYY=6, MM=7, longer M=8, DD=9, DDD=10, DDDD=11, W=12, longer W=13
		private void parseDate(int dateFormat) {			
			
			// Set when a Japanese era code is used; afterwards, year cells are rewritten.
			boolean replaceBoundariesFlag = false;
			boolean isFourDigitYear = false;
			boolean isUseDaysAndMonths = false;
			int monthniks = 0;
			// This local shadows the field of the same name; here it holds the run code chosen for
			// the current token.
			int type = 0;
			
			this.suppressChar = ' '; 
			hidden = false;
		
			// An empty picture takes the default pattern for this date order. Because pictureChars
			// is a field, the pattern chosen in the measuring pass is kept for the second pass.
			if ((pictureChars.length == 0) || (pictureChars[0] == '\0')) {
							pictureChars = getDatePattern(settings.charAt(dateFormat)).toCharArray();
				}  
			
				
				while(position < pictureChars.length) {
					char currChar = pictureChars[position];
					int repeatCount = 0;
					int runLength = 0;
					
					switch (currChar) {
						case 'S':
							if (TextWidth.isJapanese()) { 								
								repeatCount = countRepeats();
								switch (repeatCount) {
									case 2:
									case 4:
									case 6:
										runLength = repeatCount;
										break;
										
									default:
										runLength = 0;
								}
								
								// Counts other than 2, 4 or 6 give a zero-length run, so the
								// characters are consumed without emitting cells.
								type = 27;
								position += repeatCount;
								appendRun(27, runLength);
							}
							else {
								parseLiteral();																	
						    }
							break;
							
						case 'J':
							if (TextWidth.isJapanese()) {
								repeatCount = countRepeats();
								switch (repeatCount) {
									case 1:
										type = 23;
										replaceBoundariesFlag = true;
										runLength = repeatCount;
										break;
										
									case 2:
										type = 24;
										replaceBoundariesFlag = true;
										runLength = repeatCount;
										break;
										
									case 4:
										type = 25;
										replaceBoundariesFlag = true;
										runLength = repeatCount;
										break;
										
									// The code is left unchanged here, but a run length of 0
									// writes nothing.
									default:
										runLength = 0;
										replaceBoundariesFlag = false;											
								}									
									
								position += repeatCount;
								appendRun(type, runLength);
							}
							else {
								parseLiteral();																	
						    }
							break;
							
						case '#':
							// '#' groups of two or four characters are read as day, month and year
							// in the order given by the settings letter; each such group
							// increments monthniks.
							repeatCount = countRepeats();
							if (repeatCount == 2) {
								monthniks++;
								switch (settings.charAt(dateFormat)) {
									case 'B':
									case 'E':
										// Example with 'E' or 'B' and "##/##/####": the groups
										// become DD, MM and YYYY.
										switch (monthniks) {
										case 1:
											type = 9;
											break;
										
										case 2:
											type = 7;
											break;
										
										case 3:
											type = 5;
											break;
										
										default:
											type = 0;
										}
										
										break;
										
									case 'A':
										// Order 'A' makes the same pattern MM, DD, YYYY.
										switch (monthniks) {
										case 1:
											type = 7;
											break;
										
										case 2:
											type = 9;
											break;
										
										case 3:
											type = 5;
											break;
										
										default:
											type = 0;
										}
										
										break;
										
									case 'J':
									case 'S':
										// Year-first orders. If the picture contains "####"
										// anywhere, a four-cell year is emitted at the first
										// group, and a day run is emitted when the third group is
										// reached.
										switch (monthniks){
											case 1:
												if (isUseDaysAndMonths == false) {
													isFourDigitYear = new String(pictureChars).indexOf("####") > -1;
													isUseDaysAndMonths = true;
												}
												
												if (isFourDigitYear) {
													appendRun(6, 4);
													type = 0;
												}
												else {
													type = 5;
												}
												break;
											
											case 2:
												type = 7;
												break;
											
											case 3:
												type = 9;
												break;
											
											default:
												type = 0;
										}
										break;
									
										default:
											type = 0;
								}
								
								if (type != 0) {
									appendRun(type, 2);
								}
							}
							else if (repeatCount == 4) {
								monthniks++;
								switch (settings.charAt(dateFormat)) {
									case 'B':
									case 'E':
									case 'A':
										if (monthniks == 3){
											type = 6;
										}
										else {
											type = 0;  
									    }
										
										break;
										
									case 'J':
									case 'S':
										if (monthniks == 1){
											type = 6;
										}
										else {
											if (isUseDaysAndMonths == false){
												isFourDigitYear = new String(pictureChars).indexOf("####") > -1;
												isUseDaysAndMonths = true;
											}
												
											if (isFourDigitYear && monthniks == 3){
													appendRun(9, 2);
												}
												type = 0;
										}										
										break;
										
									default:
											type = 0;
										
								}
									
								if (type != 0) {
									appendRun(type, 4);
								}   
							}
								
							// Any count is consumed, so '#' runs of lengths other than 2 or 4
							// vanish without cells.
							position += repeatCount;
							break;
						
						case 'W':
							repeatCount = countRepeats();
							if (repeatCount == 1) {
								type = 12;
								runLength = repeatCount;
							}
							else if (hidden) {
									if (repeatCount == 5) {
										type = 13;
										runLength = repeatCount;
									}
									else {
										runLength = 0;
									}
							}
							else {
							    // Weekday names take between 3 and 10 cells; other lengths are
							    // consumed without output.
							    if ((repeatCount > 2) && (repeatCount <= 10)) {
							         type = 13;
							         runLength = repeatCount;
							    }
							    else {
								runLength = 0;
							    }								
							}
							
							position += repeatCount;
							appendRun(type, runLength);
							break;
							
						case 'D':
							repeatCount = countRepeats();
							switch (repeatCount) {
							case 2:
								type = 9;
								break;
								
							case 3:
								type = 10;
								break;
								
							case 4:
								type = 11;
								break;

							default:
								type = 0;
								// A lone 'D' or a run longer than 4 is handed to parseLiteral,
								// which consumes only one character plus any count.
								parseLiteral();
								break;							
							}

							if (type != 0) {
								appendRun(type, repeatCount);
								position += repeatCount;
							}
							
							break;
							
						case 'Y':
							repeatCount = countRepeats();
							switch (repeatCount) {
							case 2:
								type = 5;
								break;
								
							case 1:
								type = 0;
								break;
								
							case 4:
								type = 6;
								break;
								
							default:
								type = 0;								
							}
							
							if (type != 0) {
								position += repeatCount;
								appendRun(type, repeatCount);
							}
							else {
								parseLiteral();
							}
								
							break;
							
						case 'M':
							repeatCount = countRepeats();
							
							if (repeatCount == 2) {
								type = 7;
							} else if (repeatCount > 2) {
								type = 8;
								// Month names longer than 10 cells are not accepted and fall back
								// to a literal.
								if (repeatCount > 10) {
									type = 0;
								}
							} else {
								type = 0;
							}
							
							if (type != 0) {
								position += repeatCount;
								appendRun(type, repeatCount);
							} else {
								parseLiteral();
							}
							
						break;
							
						// 'H' is skipped in date pictures and does not call checkHidden.
						case 'H':
							position++;
							break;
							
						case '/':
							position++;
							// The date separator character is taken from settings, not from the
							// picture.
							appendRun(settings.lastChar(), 1);
							break;
								
						case 'A':
							position++;
							alpha = true;
							break;
							
						case 'T':
							position++;
							timeFlag = true;
							break;
								
						case 'Z':
							position++;
							zeroSuppressed = true;
							if (position < pictureChars.length) {
								suppressChar = pictureChars[position++];
							}

							break;
														
						case 'L':
						default:
							parseLiteral();
					}
			}

				// For Japanese era pictures, two-digit year cells become code 26, and four-digit
				// year cells become the literal 'Y', which isFilled reports as fixed.
				if (!measuring && ((replaceBoundariesFlag) &&  (buffer != null))) {
					for (int i = 0; i < buffer.length; i++) {
						if (buffer[i] == 5) {
							buffer[i] = 26;
						}
						else if (buffer[i] == 6) {
							buffer[i] = 'Y';
						}
				
					}
				}
	}
	
	private void parseTime() {

		suppressChar = ' ';
		// As in parseDate, the default is installed during the measuring pass and kept for the
		// second pass.
		if ((pictureChars.length == 0) || (pictureChars[0] == '\0')) {			
			String timePattern = "HH:MM:SS"; 
            pictureChars = (!measuring && maxLength < 8) ? timePattern.substring(0, maxLength).toCharArray() : timePattern.toCharArray();
		}  

		
		while(position < pictureChars.length) {
			char  currChar = pictureChars[position];			
			switch (currChar) {
			
				case 'M':
				case 'H':
		        case 'S':
					
					// Only doubled letters form a field: "HH" gives code 14, "MM" gives 15 and
					// "SS" gives 16. A single letter is treated as a literal.
					if (position + 1 < pictureChars.length && pictureChars[position] == pictureChars[position + 1]) {
						int control;
						switch (currChar) {
						case 'H':
							control = 14;
							break;
						case 'M':
							control = 15;
							break;
						case 'S':
							control = 16;
							break;
						default:
							control = -1;
							break;
						}
						position+=2;
						appendRun(control, 2);
						break;
					} else {
						parseLiteral();
						break;
					}
				
				case ':':
					position++;
					// The time separator comes from settings.
					appendRun(settings.firstChar(), 1);
					break;
					
				case 'P':
					// "PM" is a two-cell slot with code 17 for the day-half marker; 'P' followed
					// by anything else is a literal.
					if (position + 1 < pictureChars.length && pictureChars[position + 1] == 'M') {
						position += 2 ;
						appendRun(17, 2);
						break;
					} else {
						parseLiteral();
						break;
					}
					
				case 'm':  
					// Three lower-case 'm' characters form a three-cell slot with code 21.
					if (position + 2 < pictureChars.length && pictureChars[position] == pictureChars[position + 1] && pictureChars[position + 1] == pictureChars[position + 2]) {
						position+=3;
						appendRun(21, 3);
						break;
					} else { 
						parseLiteral();
						break;
					}
				case 'A':	
					position++;
					alpha = true;
					break;
									
				case 'Z':
					position++;
					zeroSuppressed = true;
					if (position < pictureChars.length) {
						suppressChar = pictureChars[position++];
					}

					break;
									
				default:
					parseLiteral();
					break;
			}
		}

}
	
	/**
	 * Builds a picture from a sample value for numeric fields, or from settings defaults for date
	 * and time fields. Other types are logged and yield null.
	 */
	public static Picture buildPicture(FieldType type, String pictureStr, int attr) {		
	
		Picture res = null;
		StringBuilder pictureBuf = new StringBuilder(10);
			
		boolean commaPresent = false;						
		char decimalPoint;
		char separator;

		switch (type) {
		case NUMERIC:
			decimalPoint = settings.currentChar();
			separator = settings.nextChar();

			// A null or empty sample yields an empty numeric picture, which parseNumeric turns
			// into 100 integer digits.
			if (pictureStr == null || pictureStr.length() == 0) {
				break;
			}

			int length = pictureStr.length();
			int integerLen = 0;
			int fracLen = 0;
			
			boolean isDecimalPoint = false, isSignPresent = false;
			// Counts digits on each side of the locale decimal point. For example, with '.' as the
			// decimal point and ',' as the separator, "-1,234.50" gives "4.2NC".
			for (int i = 0; i < length; i++) {
				char ch = pictureStr.charAt(i);				

				switch (ch) {
					case '+':
					case '-':
						isSignPresent = true;
						break;
					default:
						if (ch == decimalPoint) {
							isDecimalPoint = true;								
						}
						else if (ch == separator) {
							commaPresent = true;
						}
						else if (isDecimalPoint) {
							fracLen++;
						}
						else {
							integerLen++;
						}
				}
				
			}
				
			pictureBuf.append("" + integerLen + decimalPoint + fracLen);
				
			if (isSignPresent) {
				pictureBuf.append('N');
			}
			if (commaPresent) {
				pictureBuf.append('C');
			}

			break;
				
		case DATE:
			pictureBuf.append(getDatePattern(settings.charAt(attr)));
			break;
				
		case TIME:
			// Default time picture built with the settings separator, for example "HH:MM:SS".
			pictureBuf.append("HH" + settings.firstChar() + "MM" + settings.firstChar() + "SS");
			break;
		default:
			ClientEventHub.logTrace("Event.buildPicture() there is no PICTURE building for type :" + type + " and value :" + pictureStr);
			return res;
		}
	

		res = new Picture(pictureBuf.toString(), type, attr);		
		return res;
	}

	/**
	 * Peeks the next env settings character; 'H' marks the field hidden.
	 */
	public final void checkHidden() {
		char ch = ClientManager.getEnvSettings().peekChar();
		if (ch == 'H') 
			hidden = true;
	}
	

	/**
	 * 'S' and 'J' orders are year first; every other letter, including unknown ones, falls back to
	 * the year-last pattern.
	 */
	protected static String getDatePattern(char century) {
		String pattern;
		switch (century) {
		case 'S':
		case 'J':
			pattern = "####/##/##";
			break;
				
		case 'E':
		case 'B':
		case 'A':
		default:
			pattern = "##/##/####";
		}
		return pattern;
	}
		
	/**
	 * Same count grammar as parseAlpha but with code 1 only. An empty result becomes one run
	 * covering the measured length.
	 */
	private void parseBoolean() {
		
		while(position < pictureChars.length) {
			char  currChar = pictureChars[position];
			
		switch (currChar) {
		case 'X':
			position++;
			try {
				appendRun(1, readNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
				
		case 'A':	
				position++;
				alpha = true;
				break;
								
		case 'H':
				position++;
				checkHidden();
				break;
			
		default:
				if (TextWidth.isAsciiDigit(currChar)) {
					try {
						appendRun(1, readNumber());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					parseLiteral();
				}
			}
		}
		
		if (outputLength == 0) {
			appendRun(1, maxLength);
		}
	}
		
	/**
	 * Reads a '+' or '-' section up to ';'. Text before ',' is the prefix and text after it is the
	 * suffix, and a backslash escapes the next character. For example, "-(,);" sets the negative
	 * prefix "(" and suffix ")", replacing the default "-".
	 */
	private void parseSignSection() {
		boolean isPositive = pictureChars[position]=='+';
		StringBuilder current;

		position++;
		current = isPositive ? positiveText : negativeText; 

		if (!isPositive) {
			negativeText.delete(0, negativeText.length());
		}

		while (position < pictureChars.length) {
			char currChar = pictureChars[position];
						
			switch (currChar) {
			case ';':
				position++;
				return;
			case ',':
				position++;
				current = isPositive ? positiveSuffix : negativeSuffix;
				break;
			// The escaped character falls through to the default case and is appended as text,
			// even if it is ';' or ','.
			case '\\':
				position++;
				if (position < pictureChars.length) {
					currChar = pictureChars[position];						
				} else {
					return;
				}
			default:
				current.append(currChar);
				position++;
				break;
			}

		}
	}

	/**
	 * Reads decimal digits at the cursor. The result is always between 1 and 32000: no digits or
	 * "0" gives 1, and larger counts are capped.
	 */
	private int readNumber() throws Exception {
		long res = 0;

		while (position < pictureChars.length) {
			char  currChar = pictureChars[position];
			if (TextWidth.isAsciiDigit(currChar)) {
				res = res * 10L + (currChar - '0');
				position++;
			}
			else {
				break;
			}
		}
		if (res > 32000) {
			res = 32000;
		} else if (res <= 0) {
			res = 1;
		}
		if (res > 2147483647L) {
			throw new Exception();
		}
		return (int) res;
	}

	/**
	 * While measuring, only storedLength grows. Otherwise outputLength grows by the full count,
	 * while writes are clipped to the buffer capacity.
	 */
	private void appendRun(int control, int num) {
		if (measuring) {
			storedLength += num; 
		} else {
			int prevSize = outputLength; 
			outputLength += num; 
			if (prevSize + num > maxLength) { 
				num = maxLength - prevSize; 
			}
			if (num > 0) {
				for (int i = 0; i < num; i++) 
					buffer[prevSize + i] = (char) control; 
			}
		}
	}
		
	/**
	 * Emits the next picture character itself as the cell code, repeated by an optional count, so
	 * "-3" yields three '-' cells counted as literals.
	 */
	private void parseLiteral() {          
		if (pictureChars[position] == '\\') {
			position++;
	    }
		if (position < pictureChars.length) {
			char current = pictureChars[position];
			position++;

			try {
				int numDigits = readNumber();
				appendRun(current, numDigits); 
				literalLength += numDigits;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts identical characters starting at the cursor without moving it; for example, "YYYY/"
	 * gives 4.
	 */
	private int countRepeats() {
		char currChar, currChar2;
		int numDigits = 1;
		int saved = position; 

		currChar = pictureChars[saved];
		for (saved++; saved < pictureChars.length; saved++) {
			currChar2 = pictureChars[saved];

			if (currChar == currChar2) {
				numDigits++;
			} else {
				break;
			}
		}
		return numDigits;
	}
	
	/**
	 * Reads the digit after 'K'. A digit 0 maps to week format 15, and 1 to 9 are used as given.
	 * The cursor is left past 'K' even when nothing is found.
	 */
	private boolean parseRepeatDigit() {
		boolean found = false;
		char currChar;
		
		if (position + 1 < pictureChars.length) {
			int repetition;
			position++;
			currChar = pictureChars[position];
			if (TextWidth.isAsciiDigit(currChar)) {
				repetition = 0;
				try {
					if (pictureChars[position] != '0') {
				        repetition = readNumber();
					}
					if (repetition >= 0 && repetition <= 9) {
						found = true;
						if (repetition == 0) {
							repetition = 15;
						}
						weekFormat = repetition;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return found;
	}

	/**
	 * First pass: runs the parser with measuring set, adds numeric sign room to the count, then
	 * clears every flag, counter and sign text so the second pass starts fresh. weekFormat and any
	 * default pattern put into pictureChars are not reset.
	 */
	private int measureLength(int size) {
		measuring = true;

		storedLength = 0;
		position = 0;
		 
		applyType(size);
		if (type == FieldType.NUMERIC) {
			if ((leadLength > 0) || (trailLength > 0)) {
				storedLength += leadLength + trailLength;
			}
		}
       
		measuring = false;

		
		trailLength = 0;
		leadLength = 0;
		outputLength = 0;
		displayLength = 0;
		fractionDigits = 0;
		integerDigits = 0;
		literalLength = 0;
	
		position = 0;
		
		suppressChar = 0;
		padChar = 0;
		leadingDecimal = false;
		wasReset = false;
		hasDecimal = false;
		alpha = false;
		timeFlag = false;
		zeroSuppressed = false;
		padded = false;
		leadingSign = false;
		commaSeparated = false;
		blankIfZero = false;
		noSign = false;
		unusedFlag = false;
		hidden = false;

		positiveText.delete(0, positiveText.length());
		positiveSuffix.delete(0, positiveSuffix.length());
		negativeText.delete(0, negativeText.length());
		negativeSuffix.delete(0, negativeSuffix.length());

		return storedLength;
	}

	
	/**
	 * An out-of-range offset is checked at cell 0 instead. Values above 31 are literal characters,
	 * so this is true for fixed cells and false for input slots.
	 */
	public final boolean isFilled(int offset) {
		offset = (offset < 0 || offset >= storedLength) ? 0 : offset;
		return buffer[offset] > 31;
	}
	
	/**
	 * Length of the run of identical codes starting at from, bounded by outputLength.
	 */
	public final int countSameChars(int from) {
		char currChar = buffer[from];
		int run;

		for (run = from; run < outputLength; run++) {
			if (currChar != buffer[run]) {
				break;
			}
		}

		return run - from;
	}
	
	/**
	 * Like countSameChars, but for multibyte ALPHA or DATE pictures each non-single-width
	 * character of str, read from startChar, takes an extra cell. For example, two wide characters
	 * over four code-1 cells give 4.
	 */
	public final int countMatchingChars(int from, int startChar, String str)
	{
		int run;
		char currChar = buffer[from];
		
		for (run = from; run < outputLength; run++) {
			if (currChar != buffer[run]) {
				break;
			}
			
			if (startChar < str.length() && TextWidth.isMultiByte() && isTextual())
			{
				char str_char = str.charAt(startChar);
				startChar++;
				if (!TextWidth.isSingleWidthChar(str_char))
					run++;
			}
		}

		return run - from;
	}
		
	/**
	 * Skips fixed cells from virtualIdx to the next input slot, then adjusts the key for that
	 * slot's code. If no slot remains, the key is returned unchanged.
	 */
	public final char applyCase(char keyCode, int virtualIdx) {
		if (virtualIdx < getOutputLength()) {
			while (virtualIdx < getOutputLength() && isFilled(virtualIdx)) {
				virtualIdx++;
			}
			if (virtualIdx < getOutputLength()) {
				char converted;

				switch (buffer[virtualIdx]) {
					case 2:
						converted = Character.toUpperCase(keyCode); 
						break;
					case 3:
						converted = Character.toLowerCase(keyCode); 
						break; 
					default:
						converted = keyCode;
						break;
				}

				// upper-case positions skip the filter for non-digit keys
				if (buffer[virtualIdx] != 2 && !TextWidth.isAsciiDigit(keyCode)) {
					for (int i = 0; i < MonthLengths.DIGIT_MASKS.length; i++) {
						if (buffer[virtualIdx] == MonthLengths.DIGIT_MASKS[i]) {
							converted = filterChar(keyCode);
							break;
						}
					} 
				} 

				keyCode = converted;
			}
				
		}
		return keyCode;
	}
	
    /**
     * Keeps '/', space, '*', '-', '+' and the locale decimal and grouping characters; every other
     * key becomes 0.
     */
    public final char filterChar(char keyCode) {
        char decimalPoint = settings.currentChar();
        boolean found = false;

        switch (keyCode) {
        case '/':
        case ' ':
        case '*':
        case '-':
        case '+':
        	found = true;
        	break;
        }

        if (!found) {
        	if (keyCode != decimalPoint && keyCode != settings.nextChar()) {

        		keyCode = 0;
        	}
        }

        return (char) keyCode;
    }

    
 	
	
	
	public final boolean isBoolean() {
		return type == FieldType.BOOLEAN;
	}
	
	public final boolean isNumeric() {
		return type == FieldType.NUMERIC;
	}	
	
	public final boolean isAlpha() {
		return type == FieldType.ALPHA;
	}
	
	public final boolean isUnicode() {
		return type == FieldType.UNICODE;
	}
	
	/**
	 * DATE counts as textual alongside ALPHA, so date cells get the wide-character width handling
	 * in countMatchingChars.
	 */
	public final boolean isTextual() {
		return (type == FieldType.ALPHA  || type == FieldType.DATE);
	}
	
	public final boolean isBlob() {
		return (type == FieldType.BLOB  || type == FieldType.BLOB_VECTOR);
	}

	public final boolean isDecimalMarker(int offset) {
		 return (buffer[offset] == 4);
	}	
	
	/**
	 * True when cell 0 has code 1 and every emitted cell shares it.
	 */
	public final boolean isAllFiller() {
		return (buffer[0] == 1) && (countSameChars(0) == outputLength);
	}	
	
	public final boolean matchesAt(int offset, int value) {		
		return (buffer[offset] == value);
	}
	
	/**
	 * Wide-character slot check: codes 28 and 30 need a double-width character, 31 needs a
	 * single-width one, and 29 must match the width class of sequentialChar when that is non-zero.
	 * Any other code accepts.
	 */
	public final boolean acceptsChar(char carryChar, char sequentialChar, int offset) { 
		boolean accepted = true;
		switch (buffer[offset]) {
			case 28:
			case 30:
				accepted = (!TextWidth.isSingleWidthChar(carryChar));
				break;

			case 29:
				if (sequentialChar != 0) {
					if (TextWidth.isSingleWidthChar(sequentialChar)) {
						accepted =  (TextWidth.isSingleWidthChar(carryChar));
					} else {
						accepted =  !(TextWidth.isSingleWidthChar(carryChar));
					}
				}

				break;

			case 31:
				accepted = (TextWidth.isSingleWidthChar(carryChar));
				break;
		}

		
		return accepted; 
	}

	/**
	 * Scans back from storedLength and returns the index just past the last cell that isFilled
	 * reports as fixed, or 0 when none is.
	 */
	public final int findLastEditable() {
		int len = getStoredLength();
		
		for (int i = len; i > 0; i--) {
			if (isFilled(i - 1)) {
				return i; 
			}
		}
		return 0;
	}
	
	@Override
	public String toString() {
		return "{Picture: " + new String(pictureChars) + "}";
	}	


}
