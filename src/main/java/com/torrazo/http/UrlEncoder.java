package com.torrazo.http;

import android.util.Xml;

import com.torrazo.support.Logger;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {
    /**
     * A global switch: when false, encodeRange returns its input unchanged for every caller.
     */
    public static boolean decodeUrl = true;


    /***
     * Return the String formed from the decoded bytes form the specified byte array
     *
     * @param bytes
     * @return
     */
    private static String decodeAscii(byte[] bytes) {
        String ret = "";
        try {
            // null input gives an empty string.
            ret = (bytes == null) ? "" : new String(bytes, 0, bytes.length, Xml.Encoding.US_ASCII.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return ret;
    }


    /**
     * Returns the value of the specified hex digit, or -1 if it is not a hex digit
     *
     * @param ch
     */
    private static int hexDigitValue(char ch) {
        int ret;
        if (ch >= '0' && ch <= '9') ret = ch - '0';
        else if (ch >= 'a' && ch <= 'f') ret = ch - 'a' + 10;
        else if (ch >= 'A' && ch <= 'F') ret = ch - 'A' + 10;
        else
            ret = -1;
        return ret;
    }


    /**
     * convert the value I to character
     *
     * @param i
     */
    public static char hexDigit(int i) {
        // This is valid only for 0–15 and produces lowercase digits, for example 11 gives 'b'.
        return (char) (i <= 9 ? i + '0' : i - 10 + 'a');
    }


    /**
     * Returns true if the specified character is not to be encoded
     *
     * @param ch
     */
    public static boolean isUnreserved(char ch) {
        // Only letters, digits and * - . _ ! ' ( ) pass unencoded. Space is handled separately by
        // the encoder as '+'.
        boolean ret;
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
            ret = true;
        else {
            switch (ch) {
                case '*':
                case '-':
                case '.':
                case '_':
                case '!':
                case '\'':
                case '(':
                case ')':
                    ret = true;
                    break;
                default:
                    ret = false;
            }
        }
        return ret;
    }


    /**
     * url-decode the string
     *
     * @param s
     */
    public static String decodeString(String s, Xml.Encoding charsEncoding) {
        return (s == null) ? null : decodeChars(s, charsEncoding);
    }


    /**
     * url-decode the characters
     *
     * @param s
     */
    private static String decodeChars(String s, Xml.Encoding charsEncoding) {
        char c;
        int digit1, digit2, digit3, digit4;
        int len = s.length();
        EncodingBuffer eb = new EncodingBuffer(len, charsEncoding);

        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            // '+' always decodes to a space, so a literal plus must arrive as %2B.
            if (c == '+') {
                c = ' ';
            } else if (c == '%' && i + 2 < len) {
                // %uXXXX forms one UTF-16 code unit directly, for example %u0041 gives 0x0041. If
                // it is too short, the 'u' fails the hex check and the '%' stays literal.
                if (s.charAt(i + 1) == 'u' && i + 5 < len) { // check if there is a 'u' after the %
                    digit1 = hexDigitValue(s.charAt(i + 2));
                    digit2 = hexDigitValue(s.charAt(i + 3));
                    digit3 = hexDigitValue(s.charAt(i + 4));
                    digit4 = hexDigitValue(s.charAt(i + 5));
                    if (digit1 >= 0 && digit2 >= 0 && digit3 >= 0 && digit4 >= 0) {
                        i += 5;
                        eb.appendChar((char) ((digit1 << 12) | (digit2 << 8) | (digit3 << 4) | digit4));
                        continue;
                    }
                } else {
                    // %XX escape: append the byte
                    digit1 = hexDigitValue(s.charAt(i + 1));
                    digit2 = hexDigitValue(s.charAt(i + 2));
                    if (digit1 >= 0 && digit2 >= 0) {
                        i += 2;
                        // Each %XX is stored as a raw byte. Consecutive bytes are decoded together
                        // in charsEncoding, so %C3%A9 in UTF-8 yields one character.
                        eb.appendByte((byte) ((digit1 << 4) | digit2));
                        continue;
                    }
                }
            }
            appendChar(eb, c);
        }

        return eb.toText();
    }


    /**
     * Append the specified character to the eb (EncodingBuffer)
     *
     * @param eb
     * @param c
     */
    public static void appendChar(EncodingBuffer eb, char c) {
        // Characters below 0x80 are stored as bytes so they decode together with neighbouring
        // escaped bytes. Others go in as chars, which flushes pending bytes first.
        if ((c & 0xff80) == 0)
            eb.appendByte((byte) c);
        else
            eb.appendChar(c);
    }


    /**
     * Encode the data to String using US-ASCII Encoder
     *
     * @param bytes
     */
    public static String encodeToString(byte[] bytes) {
        return (bytes == null) ? null : decodeAscii(encodeBytes(bytes));
    }


    /**
     * Encodes the string
     *
     * @param s
     * @param charsEncoder
     */
    public static String encodeLogged(String s, Xml.Encoding charsEncoder) {
        String ret = null;
        if (s != null) {
            ret = decodeAscii(encodeString(s, charsEncoder));
            Logger.getInstance().logDev(String.format("\nString: {0}\nUrlEncoded by: {1}\nTo: {2}", s, charsEncoder, ret));
        }
        return ret;
    }


    /**
     * URL-encode len bytes of the array, starting at offset
     *
     * @param bytes
     * @param offset
     * @param len
     * @param doEncodingAndWeNeedBlobDecoded
     */
    private static byte[] encodeRange(byte[] bytes, int offset, int len, boolean doEncodingAndWeNeedBlobDecoded) {

        if (!decodeUrl) {
            return bytes;
        }

        byte[] result = null;

        // let's estimate resulting len first
        int newLen = 0;
        int numSpaces = 0;
        char next;
        // The first pass only counts. A negative byte cast to char becomes 0xFFxx, which is
        // neither unreserved nor space, so every non-ASCII byte is escaped.
        for (int i = 0; i < len; i += 1) {
            next = (char) bytes[offset + i];
            if (next == ' ') {
                numSpaces += 1;
            } else if (!isUnreserved(next)) {
                newLen += 1; // number of chars that need escaping
            }
        }
        // When nothing needs changing and no new array is forced, the caller's array itself is
        // returned. Spaces alone do not lengthen the output.
        if (doEncodingAndWeNeedBlobDecoded || (numSpaces != 0) || (newLen != 0)) {
            // For example, "a b/" has length 4 with one escaped char, so it becomes 6 bytes:
            // "a+b%2f".
            newLen = len + newLen * 2; // two extra chars per escaped char
            byte[] newBytes = new byte[newLen];
            int dst = 0;
            int idst;
            for (int i = 0; i < len; i += 1) {
                next = (char) bytes[offset + i];
                if (isUnreserved(next)) { // copied as is
                    idst = dst + 1;
                    newBytes[dst] = (byte) next;
                } else if (next == ' ') {
                    idst = dst + 1;
                    newBytes[dst] = '+';
                } else {
                    // percent-encode the byte
                    idst = dst + 1;
                    newBytes[dst] = '%';
                    // The shift sign-extends, so the 0xf mask is needed. Byte 0xE9 gives "e9".
                    newBytes[idst++] = (byte) hexDigit((bytes[offset + i] >> 4) & 0xf);
                    newBytes[idst++] = (byte) hexDigit(bytes[offset + i] & 0xf);
                }
                dst = idst;
            }
            result = newBytes;
        } else {
            result = bytes;
        }
        return result;
    }


    /**
     * Encode spaces
     *
     * @param st
     */
    public static String encodeSpaces(String st) {
        String ret = st;

        if (ret != null && ret.indexOf(' ') >= 0) {
            // Only spaces are replaced. Other reserved characters stay as they are.
            ret = ret.replace(" ", "%20");
        }

        return ret;
    }


    /**
     * Encode the byte array contents
     *
     * @param bytes
     */
    public static byte[] encodeBytes(byte[] bytes) {
        // encodeBytes forces a new array even when no escaping is needed, while encodeString does
        // not.
        return (bytes == null) ? null : encodeSlice(bytes, 0, bytes.length);
    }


    /**
     * Encode the String
     *
     * @param s
     * @param charsEncoding
     */
    public static byte[] encodeString(String s, Xml.Encoding charsEncoding) {
        byte[] encodedBytes = null;
        if (s != null) {
            byte[] bytes = null;
            try {
                // A charset name that Java does not support yields null rather than an exception.
                bytes = s.getBytes(charsEncoding.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return encodedBytes;
            }

            encodedBytes = encodeRange(bytes, 0, bytes.length, false);
        }
        return encodedBytes;
    }


    /**
     * Encode the portion of byte array with <offset, offset + len>
     *
     * @param bytes
     * @param offset
     * @param len
     */
    public static byte[] encodeSlice(byte[] bytes, int offset, int len) {
        if (bytes == null && len == 0)
            return null;
        if (0 <= offset && offset <= bytes.length)
            ;
        if (0 <= len && (offset + len) <= bytes.length)
            ;
        return encodeRange(bytes, offset, len, true);
    }


    /**
     * replace %20 by " "
     * @param uri1
     */
    public static String decodeSpaces(String uri1) {
        String ret = uri1;
        if (ret != null) {
            // Only %20 is reversed. '+' and other escapes are left as they are.
            ret = ret.replace("%20", " ");
        }
        return ret;
    }
}
