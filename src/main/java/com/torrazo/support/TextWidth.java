package com.torrazo.support;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Provides functions related to character display widths, where certain Asian
 * characters take two display positions instead of one. Also provides basic
 * support for the multi-byte character set of the default locale.
 */
public final class TextWidth {

    /** true if running in an environment supporting Asian language editing */
    private static boolean multiByte;
    
    /** true if running in a Japanese environment*/
    private static boolean japanese;

    /** true if running in a Korean environment*/
    private static boolean korean;

    /** true if running in a Chinese environment*/
    private static boolean chinese;
    
    /**
     * The Charset name we'll use for this language environment - Shift-JIS for
     * Japanese, Big5 for Chinese, and euc-kr for Korean, or ISO-8859-1 for
     * single-byte languages.
     */
    private static String charsetName;

    /*
     * Initialize the class with environment and multi-byte capability values
     * taken from the default locale.
     */
    static {
        final String isoLanguage = Locale.getDefault().getISO3Language();
        if (isoLanguage.equals("jpn")) {
            japanese = true;
            charsetName = "Shift_JIS";
        } else {
            if (isoLanguage.equals("kor")) {
                korean = true;
                charsetName = "euc-kr";
            } else {
                if (isoLanguage.equals("chi")
                        || isoLanguage.equals("zho")) {
                    chinese = true;
                    charsetName = "big5";
                } else {
                    charsetName = "ISO-8859-1";
                }
            }
        }
        multiByte = (japanese || chinese || korean) ? true : false;
    }

    /**
     * @return whether this is a Japanese, Korean or Chinese environment
     */
    public static final boolean isMultiByte() {
        return multiByte;
    }

    /**
     * @return whether this is a Japanese environment
     */
    public static final boolean isJapanese() {
        return japanese;
    }

    /**
     * @return whether this is a Korean environment
     */
    public static final boolean isKorean() {
        return korean;
    }

    /**
     * @return the Charset name used for this environment
     */
    public static final String getCharsetName() {
        return charsetName;
    }

    /**
     * Compute the number of positions that this String would require in a
     * character display control.
     * 
     * @param str
     * @return the length of the String normalized to single-width positions.
     *         Used by fixed-width display controls to ensure alignment.
     */
    public static final int displayWidth(final String str) {
        final int len = str.length();
        return widthUpTo(str, len);
    }

    /**
     * Helper method that computes the display width of a sub-String.
     * 
     * @param str
     * @param length
     *            of the sub-String to be checked
     * @return the length of the String normalized to Latin text positions.
     *         Used by fixed-width display controls to ensure alignment.
     */
    private static final int widthUpTo(final String str, final int length) {
        int width = 0; // unused when !multiByte
        if (isMultiByte()) {
            final int len = length;
            for (int iChar = 0; iChar < len; iChar++) {
                final char c = str.charAt(iChar);
                if (c > '~' && (0xFF61 > c || c > 0xFF9f)) {
                    width += 2;
                } else {
                    ++width;
                }
            }
            return width;
        } else {
            return length;
        }
    }

    /**
     * Helper method that computes the indexes of a sub-String that begins at a
     * given display position and is of a specified display width.
     * 
     * <pre>
     * 
     * The sub-String is defined by the index from which it starts and the index following its
     * last character. That is, the range of characters is [start,end). If the start position
     * falls on the second half of a double-width character, the range begins with the next
     * character and leadingSpace is set (cleft is true). If the end position falls on the
     * second half of a double-width character, that character is left out of the range and
     * trailingSpace is set (cright is true). If the start position lies beyond the end of str,
     * both indexes are the length of str.
     * </pre>
     * 
     * @param str
     * @param start
     *            display position in the display width of the sub-String
     * @param width
     *            the display width of the sub-String to be created
     * @return a class with indexes defining the positions for creating a
     *         sub-String beginning at start display position and width
     *         display positions wide, or null if the range begins at the first
     *         character and runs past the end of str
     */

    private static final CutRange findCutRange(final String str, 
            int start, final int width) {
        // trailing split flag, cleared unless the end splits a character
        boolean cright = true;

        // loop indexes and variables
        final int len = str.length();

        if (0 > start) {
            start = 0;
        }

        // stopping point
        final int endPos = start + width;

        int indexThis = 0;
        boolean seekingStart = true;
        boolean cleft = false;
        int leadIndex = -1;
        int thisWidth = 0;

        while (true) {
            if (indexThis >= len) {
                // end of string reached before the end position
                cright = false;
                indexThis = -1;
                break;
            }

            // compute whether width of this character is single or double
            final char thisChar = str.charAt(indexThis);
            final int charWidth;

            if (thisChar > '~' && (0xff61 > thisChar || thisChar > 0xff9f)) {
                charWidth = 2;
            } else {
                charWidth = 1;
            }
            thisWidth += charWidth;

            // start is contained in this character
            if (seekingStart && start < thisWidth) {
                // if start is on last half of this double-width character, the
                // range begins with the next character
                if (2 == charWidth && start == thisWidth - 1) {
                    leadIndex = indexThis + 1;
                    cleft = true;
                } else {
                    leadIndex = indexThis;
                }
                seekingStart = false;
            }

            if (seekingStart || endPos >= thisWidth) {
                ++indexThis;
                continue;
            }

            // this character lies past the end; it is split only if the end
            // falls on its last half
            if (2 != charWidth || endPos != thisWidth - 1) {
                cright = false;
            }
            break;
        }

        final CutRange range;
        if (0 > leadIndex) {
            // start lies beyond the end of str
            range = new CutRange();
            range.end = len;
            range.start = len;
        } else {
            if (0 > indexThis) {
                if (0 == leadIndex) {
                    return null;
                }

                indexThis = len;
            }
            range = new CutRange();
            range.start = leadIndex;
            range.end = indexThis;
            range.leadingSpace = cleft;
            range.trailingSpace = cright;
        }

        return range;
    }

    /**
     * Finds the character of str that contains the given display position,
     * measured from the start of str.
     * 
     * @param str
     * @param strWidth
     * @return index of the character at the cut and whether the cut splits a
     *         double-width character, or beyondEnd with the display width of
     *         str if the position lies beyond str
     */
    public static final CutPoint findCutPoint(final String str,
            final int strWidth) {
        int indexThis = 0;
        int thisWidth = 0;

        final int start = strWidth < 0 ? 0 : strWidth;

        final int len = str.length();

        int canCut = -1;
        boolean cright = true;

        while (indexThis < len) {
            // compute width of this position
            final char thisChar = str.charAt(indexThis);
            int charWidth = 1;

            if (thisChar > '~' && (0xff61 > thisChar || thisChar > 0xff9f)) {
                charWidth = 2;
                thisWidth += charWidth;
            } else {
                thisWidth += charWidth;
            }

            // start precedes this point, so a split would start here
            if (canCut < 0 && start < thisWidth) {
                canCut = indexThis;

                // the cut falls on the second half of a double-byte
                // character, whose first half is replaced by a space
                if (2 == charWidth && start == thisWidth - 1) {
                    cright = false; // spaceAfter is true
                }

                break;
            } else {
                ++indexThis;
            }
        }

        final CutPoint range = new CutPoint();
        if (canCut < 0) {
            range.beyondEnd = true;
            range.width = thisWidth;
            return range;
        } else {
            range.index = canCut;
            range.spaceAfter = !cright;
            return range;
        }

    }

    /**
     * Returns the sub-String that begins at display position start and
     * contains rangeWidth display positions in the str, or an empty String if
     * the range is 0 or less or str is null or empty.
     * 
     * @param str
     * @param start
     * @param rangeWidth
     * @return sub-String of str with contains rangeWidth display position and
     *         begins at start, with blanks in place of split double-width
     *         characters.
     */
    public static final String substringByWidth(final String str,
            final int start, final int rangeWidth) {
        final String result;
        if ((0 < rangeWidth) && (null != str) && (0 < str.length())) {
            final CutRange range = findCutRange(str, start, rangeWidth);
            if (null == range) {
                result = str;
            } else if (0 >= range.end) {
                result = "";
            } else {
                final String substring;
                if (range.start >= range.end) {
                    substring = "";
                } else {
                    substring = str.substring(range.start, range.end);
                }

                if (range.leadingSpace && range.trailingSpace) {
                    result = ' ' + substring + ' ';
                } else if (range.leadingSpace) {
                    result = ' ' + substring;
                } else if (range.trailingSpace) {
                    result = substring + ' ';
                } else {
                    result = substring;
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Returns the left part of str. If str has leftWidth or fewer display
     * positions, str is returned. If not, the routine generates a String that
     * displays the leftWidth contiguous display characters from the start of
     * str, with an additional blank in the case that the display cut splits a
     * double-width character.
     * 
     * @param str
     * @param leftWidth
     * @return the left portion of str leftWidth display positions wide, or all
     *         of str if str contains leftWidth or fewer display positions.
     */
    public static String leftByWidth(final String str, final int leftWidth) {
        final String result;
        if ((0 < leftWidth) && (null != str) && (0 < str.length())) {
            final CutPoint range = findCutPoint(str, leftWidth);

            // nothing to cut=>we're done
            if (null == range || range.beyondEnd) {
                result = str;
            } else {
                final String substring;
                if (0 >= range.index) {
                    substring = "";
                } else {
                    substring = str.substring(0, range.index);
                }

                if (range.spaceAfter) {
                    result = substring + " ";
                } else {
                    result = substring;
                }
            }
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Returns the right part of str. If str has 'rightWidth' or fewer display
     * positions, str is returned. If more, the routine generates a String that
     * displays the rightWidth contiguous display characters from the end of
     * str, with a leading blank in place of a split double-width character.
     * 
     * @param str
     * @param rightWidth
     * @return the right portion of str that is rightWidth display positions
     *         wide, or all of str if str has rightWidth or fewer display
     *         positions.
     */
    public static String rightByWidth(final String str, final int rightWidth) {
        final String result;
        if ((0 < rightWidth) && (null != str)) {
            final int len = str.length();

            if (0 < str.length()) {
                int width = 0;
                int indexStart = len - 1;

                for (; indexStart >= 0; indexStart--) {
                    final char c = str.charAt(indexStart);
                    width += (c > '~' && (0xff61 > c || c > 0xFF9f)) ? 2 : 1;

                    if (width == rightWidth) {
                        result = str.substring(indexStart, len);
                        return result;
                    }

                    if (width > rightWidth) {
                        result = " " + str.substring(indexStart + 1, len);
                        return result;
                    }
                }
                result = str; // not enough chars to fill rightWidth
            } else {
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Creates a String from the first offset1 - 1 display positions of str1
     * (padded with blanks if str1 is shorter), followed by the first offset2
     * display positions of str2 (padded with blanks if str2 is shorter),
     * followed by the rest of str1. Split double-width characters are replaced
     * by blanks.
     * 
     * @param str1
     * @param str2
     * @param offset1
     * @param offset2
     * @return the composed String, an empty String if str1 is null, or str1 if
     *         str2 is null or offset2 is 0 or less.
     */
    public static String overwriteAt(final String str1, final String str2,
            final int offset1, final int offset2) {
        final String result;
        if (null == str1) {
            result = "";
        } else if (null == str2 || 0 >= offset2) {
            result = str1;
        } else {
            final CutPoint midCut = findCutPoint(str1, offset1 - 1);
            final CutPoint leadCut = findCutPoint(str2, offset2);
            final StringBuilder composed = new StringBuilder();

            if (null != midCut && !midCut.beyondEnd) {
                if (0 < midCut.index) {
                    composed.append(str1.substring(0, midCut.index));
                }
                if (midCut.spaceAfter) {
                    composed.append(' ');
                }
            } else {
                composed.append(str1);
                for (int nextOffset = midCut.width; nextOffset < offset1 - 1; nextOffset++) {
                    composed.append(' ');
                }
            }

            if (null != leadCut && !leadCut.beyondEnd) {
                if (0 < leadCut.index) {
                    composed.append(str2.substring(0, leadCut.index));
                }
                if (leadCut.spaceAfter) {
                    composed.append(' ');
                }
            } else {
                composed.append(str2);
                for (int nextOffset = leadCut.width; nextOffset < offset2; nextOffset++) {
                    composed.append(' ');
                }
            }

            if (null != midCut && !midCut.beyondEnd) {
                int restStart = midCut.index;
                final int strLength = str1.length();
                if (midCut.spaceAfter) {
                    restStart++;
                    composed.append(' ');
                }
                if (restStart < strLength) {
                    composed.append(str1.substring(restStart, strLength));
                }
            }

            result = composed.toString();
        }

        return result;
    }

    /**
     * Produces the String that corresponds to str with rightWidth contiguous
     * display positions removed, beginning at display offset deleteOffset
     * (1-based). Like substringByWidth, it generates an additional blank in
     * the case that the deletion splits a double-width character.
     * Returns an empty String if str is null, and str itself if rightWidth is
     * 0 or less.
     * 
     * @param str
     * @param deleteOffset
     * @param rightWidth
     * @return the String based on str without the removed display positions,
     *         with blanks in place of partial double-width characters.
     */
    public static String removeWidth(final String str, final int deleteOffset,
            final int rightWidth) {
        final String result;
        if (null == str) {
            result = "";
        } else if (0 >= rightWidth) {
            result = str;
        } else {
            final int pos = 0 > deleteOffset ? 1 : deleteOffset;
            final CutRange range = findCutRange(str, pos - 1, rightWidth);
            if (null == range) {
                result = "";
            } else {
                final StringBuilder composed = new StringBuilder();

                composed.append(str.substring(0, range.start));
                if (range.leadingSpace) {
                    composed.append(' ');
                }

                int restStart = range.end;
                final int strLength = str.length();

                if (range.trailingSpace) {
                    composed.append(' ');
                    ++restStart;
                }
                if (restStart < strLength) {
                    composed.append(str.substring(restStart, strLength));
                }

                result = composed.toString();
            }
        }
        return result;
    }

    /**
     * Reports the 1-based display position of the first occurrence of str2 in
     * str1. Returns 0 if str2 is empty or not in str1.
     */
    public static int displayIndexOf(final String str1, final String str2) {
        int result = 0;
        if (0 != str2.length()) {
            final int index = str1.indexOf(str2);
            if (0 <= index) {
                result = widthUpTo(str1, index) + 1;
            }
        }
        return result;
    }

    /**
     * Provides the functionality of String's replace, but based instead on
     * the display position substring defined by pos and length: the length
     * display positions of str1 starting at pos (1-based) are replaced by the
     * first length display positions of str2.
     * 
     * @param str1
     * @param str2
     * @param pos
     * @param length
     * @return an empty String if str1 is null, str1 if length is 0 or less or
     *         str2 is null or empty, else the replaced String.
     */
    public static String replaceWidth(final String str1, final String str2, final int pos, final int length) {
        final String result;
        if (null == str1) {
            result = "";
        } else if (0 >= length || null == str2 || 0 == str2.length()) {
            result = str1;
        } else {
            final int forPos = 0 > pos ? 1 : pos;

            final CutRange range = findCutRange(str1, forPos - 1, length);
            final CutPoint inCut = findCutPoint(str2, length);
            if (null == range) {
                if ((null == inCut) || (inCut.beyondEnd)) {
                    result = str2;
                } else {
                    result = str2.substring(0, inCut.index);
                }
            } else {
                final StringBuilder composed = new StringBuilder();
                composed.append(str1.substring(0, range.start));
                if (range.leadingSpace) {
                    composed.append(' ');
                }

                if ((null != inCut) && (!inCut.beyondEnd)) {
                    composed.append(str2.substring(0, inCut.index));
                    if (inCut.spaceAfter) {
                        composed.append(' ');
                    }
                } else {
                    composed.append(str2);
                }

                int restStart = range.end;
                final int strLength = str1.length();

                if (range.trailingSpace) {
                    composed.append(' ');
                    ++restStart;
                }
                if (restStart < strLength) {
                    composed.append(str1.substring(restStart, strLength));
                }

                result = composed.toString();
            }
        }
        return result;
    }

    /**
     * Overwrites str1 from the 1-based character offset with the first length
     * characters of str2, padding with blanks where str1 or str2 is too short.
     * Works on character counts, not display widths.
     * 
     * @param str1
     * @param str2
     * @param offset
     * @param length
     */
    public static String spliceWidth(final String str1, final String str2,
            final int offset, final int length) {

        final StringBuilder composed = new StringBuilder();
        int start1 = 0;
        int star2 = 0;

        if (0 > offset) {
            start1 = 0;
        } else if (offset >= 1) {
            start1 = offset - 1;
        } else {
            start1 = offset;
        }

        if (0 > length) {
            star2 = 0;
        }
        else {
            star2 = length;
        }

        final int gap1 = start1 - str1.length();
        final int gap2 = star2 - str2.length();
        composed.append(str1.substring(0, Math.min(start1, str1.length())));

        for (int i = gap1; i > 0; i--) {
            composed.append(' ');
        }

        composed.append(str2.substring(0, Math.min(star2, str2.length())));

        for (int i = gap2; i > 0; i--) {
            composed.append(' ');
        }

        if (str1.length() - (start1 + star2) > 0) {
            composed.append(str1.substring(start1 + star2));
        }

        return composed.toString();
    }

    /** helper method indicates whether or not a function normally treats this character as a single-width char */
    public static final boolean isSingleWidthChar(final char c) {
        if ((c <= '~') || (0xFF61 <= c && c <= 0xFF9f)) {
            return true;
        }
        return false;
    }

    /*
     * Helper methods that allow caller to identify characters related to
     * handling numbers:
     * 
     * isAsciiDigit() - true if the char is in the range '0'-'9'
     * isNumericPunct() - true if the char is one of * + , - . /
     */
    public static boolean isAsciiDigit(final char c) {
        if ('0' <= c && '9' >= c) {
            return true;
        }
        return false;
    }

    public static boolean isNumericPunct(final char c) {
        switch (c) {
        case '-':
        case '+':
        case '.':
        case '*':
        case ',':
        case '/':
            return true;
        }
        return false;
    }

    /**
     * Truncates or pads input with blanks so that it fills exactly length
     * display positions. A double-width character that does not fit in the
     * last position is replaced by a blank.
     * 
     * @param input
     * @param length
     * @return the adjusted String, or an empty String if input is null or
     *         length is 0 or less
     */
    public static String padToWidth(final String input, final int length) {
        final String result;
        if ((null == input) || (0 >= length)) {
            result = "";
        } else {
            final char[] padBuffer = new char[length + 1];
            final int len = input.length();
            int displayPos = 0;
            int charPos = 0;
            int size = 0;

            // copy characters while they fit
            while (charPos < len
                    && (displayPos + (size = (isSingleWidthChar(input
                            .charAt(charPos))) ? 1 : 2)) <= length) {
                padBuffer[charPos] = input.charAt(charPos);
                displayPos += size;
                ++charPos;
            }

            // fill the remaining display positions with blanks
            for (int i = displayPos; i < length; ++i) {
                padBuffer[charPos] = ' ';
                ++charPos;
            }
            result = new String(padBuffer, 0, charPos);
        }
        return result;
    }

    /**
     * Computes how many characters of output fit into the width taken by the
     * first allowable characters of value, measured in bytes of the
     * environment's charset. output is first padded with blanks to the display
     * width of value.
     * 
     * @param value
     * @param output
     * @param allowable
     * @param overrunOk
     *            if false, a trailing blank that only stands in for a split
     *            double-width character is not counted
     * @return the number of characters, or 0 if allowable is negative
     */
    public static int truncatedLength(final String value,
            final String output, final int allowable, final boolean overrunOk) {
        int truncated = 0;
        if (0 <= allowable) {
            final int slen = (value.length() < allowable) ? value.length()
                    : allowable;
            int outLen = displayWidth(value) - displayWidth(output);
            String modOutput = output;
            if (0 < outLen) {
                final StringBuilder b = new StringBuilder(output);
                while (0 < outLen) {
                    b.append(' ');
                    --outLen;
                }
                modOutput = b.toString();
            }

            byte[] valb;
            try {
                valb = value.substring(0, slen).getBytes(charsetName);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
                valb = null;
            }

            final String cut = leftByWidth(modOutput, valb.length);
            truncated = cut.length();
            if (!overrunOk && 0 < truncated
                    && ' ' == cut.charAt(truncated - 1)
                    && ' ' != modOutput.charAt(truncated - 1)) {
                --truncated;
            }
        }
        return truncated;
    }

    /**
     * If the display width of str1 exceeds that of str0, returns the
     * truncatedLength of str1 against all of str0; otherwise returns the
     * length of str1.
     * 
     * @param str0
     * @param str1
     * @return the number of characters of str1 to use
     */
    public static int calcLength(final String str0, final String str1) {
        if (displayWidth(str1) - displayWidth(str0) > 0) {
            return truncatedLength(str0, str1, str0.length(), false);
        } else {
            return str1.length();
        }
    }

    public static int firstByteValue(final String str) {
        int b = 0;
        try {
            b = str.substring(0, 1).getBytes(charsetName)[0] & 0xff;
        } catch (final UnsupportedEncodingException e) {
            // unsupported charset: the value stays 0
        }
        return b;
    }

    public static String byteToString(final int b) {
        final byte[] buf = new byte[1];
        String str = "";
        buf[0] = (byte) b;
        try {
            str = new String(buf, charsetName);
        } catch (final UnsupportedEncodingException e) {
            // unsupported charset: the result stays empty
        }
        return str;
    }
}
