package com.torrazo.support;

/**
 * Character code range checks
 * 
 * 
 */
public final class CharRanges {	
	
	/**
	 * determines if code is in the range 1..9 or equals 15
	 * 
	 * @param code
	 *            the key code to check
	 * @return whether it matches or not
	 */
	public static final boolean isValidCode(int code) {
		// Accepts 1 through 9 and 15. 0, negatives and 10 through 14 fail.
		return ( (1 <= code&&code <= 9) ||
				(code == 15) );
	}	
}
