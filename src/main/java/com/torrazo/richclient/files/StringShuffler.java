package com.torrazo.richclient.files;

import java.util.Random;

public class StringShuffler {

	public static Boolean enabled = true;
	private static Random random = new Random(); 

	public static String shuffle(String s) {
		if (enabled) {
			// Scramble the string by taking items in steps.
			final int length = s.length();
			int offset = randomOffset(length);
			// For length 16: sqrt is 4 and offset is in -2..1, so step is 2..5.
			int step = (int) Math.sqrt(length) + offset;
			StringBuilder sb = new StringBuilder(length + 1);

			// indicate the step and offset in the first character
			sb.append((char) (81 + offset)); // 81 is the base character for the offset

			// Emits i, i+step, i+2*step... for each i, so "abcdef" with step 2 gives "acebdf".
			for (int i = 0; i < step; i++) {
				// take substring by substring by step char
				for (int j = i; j < length; j += step)
					sb.append(s.charAt(j));
			}

			// indicate the end
			sb.append('_');
			return sb.toString();
		}
		return s;
	}

	/**
	 * Returns the index just past the first non-whitespace character at or after pos.
	 */
	private static int skipSpaces(String s, int pos) {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			++pos;
		return pos + 1;
	}

	private static int randomOffset(int length) {
		double sqr = Math.sqrt(length);
		int low = -48;
		int high = 47;

		// Keeps the offset within sqrt(length)/2 and within -48..47, so step is at least 1 for
		// non-empty input.
		if (low < (int) (-1 * sqr / 2))
			low = (int) (-1 * sqr / 2);
		if (high > (int) (sqr / 2))
			high = (int) (sqr / 2);
		// nextDouble is below 1, so off lies in low..high-1.
		int off = (int) ((random.nextDouble()) * (high - low)) + low;
		// an offset of -21 is not used
		return off == -21 ? off + 1 : off;
	}

	public static String unshuffle(String s, int start, int end) {
		String res;
		if (!enabled) {
			res = s.substring(start, end - start + 1);
			return res;
		}
		start = skipSpaces(s, start);
		char c = s.charAt(start - 1);
		// start is past the offset character, so the payload is start..end-1.
		final int length = end - 1 - start + 1;

		int step = c - 81 + (int) Math.sqrt(length);
		char[] sl = new char[length];
		int j, k, i = 0, l;
		// Group i of shuffle holds count + 1 characters when i < rows_num, otherwise count.
		int count = length / step;
		// we have items%step "rows", with count items in each
		int rows_num = length % step;
		for (i = 0, j = 0; j < length;) {
			for (l = 1, k = i; (k < length) && (j < length); ++j, ++l) {
				sl[j] = s.charAt(k + start);
				k += count;
				// some rows have count+1 items
				if (l <= rows_num)
					++k;
			}
			++i;
		}
		res = new String(sl);
		return res;
	}

}
