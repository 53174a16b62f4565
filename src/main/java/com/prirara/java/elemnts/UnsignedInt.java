/*
 * Reads an int's 32 bits as an unsigned number widened to long; for example, -1 gives 4294967295.
 */
package com.prirara.java.elemnts;

public class UnsignedInt {
		public static 	long toUnsignedLong(int x) {
			  return ((long) x) & 0xffffffffL;
			}
}
