package com.torrazo.richclient.files;

import android.util.Xml;

import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

/**
 * Encode a string to base64
 */
public final class Base64Codec {

   /**
    * The standard Base64 alphabet. The array index is the 6-bit value each character encodes.
    */
   private final static byte[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
         'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
         'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
         '4', '5', '6', '7', '8', '9', '+', '/' };

   /**
    * Reverse lookup indexed by ASCII code. Bytes outside the alphabet, including '=', map to 0.
    */
   private final static byte[] decodeTable = new byte[0x80];
   static {
      for (int i = 0; i < ALPHABET.length; i++) {
         decodeTable[ALPHABET[i]] = (byte) i;
      }
   }

   /**
    * Encode a string to base64, used at general
    * 
    * @param str
    *           - String to encode to base 64
    * @param stringEncoding
    *           Encoding
    * @return {@link String}
    */
   public static String encode(String str, String stringEncoding) {
      // Any failure is printed and an empty string is returned, so this overload never throws.
      String strEnc = "";
      try {
         strEnc = encode(str, false, stringEncoding);
      } catch (Exception ExceptionE) {
         ExceptionE.printStackTrace();
      }
      return strEnc;
   }

   /**
    * Encode a string to base64
    * 
    * @param str
    *           - String to encode to base 64
    * @param breakLines
    *           - not used
    * @return {@link String}
    */
   public static String encode(String str, boolean breakLines, String stringEncoding) throws Exception {

      String encodedStr = null;
      // null stays null and an empty string is returned as is.
      if (str == null) {
         encodedStr = null;
      } else {
         if (str.equals("")) {
            encodedStr = str;
         } else {
            try {
               Xml.Encoding xmlEncoding = Xml.Encoding.ISO_8859_1;
               // The Base64 output contains only ASCII, so reading it back as ISO-8859-1 loses
               // nothing.
               byte[] ar = encodeBytes(str.getBytes(stringEncoding.toString()));
               encodedStr = new String(ar, 0, ar.length, xmlEncoding.toString());

            } catch (RuntimeException ex) {
               throw new Exception(ex.getMessage());
            }
         }
      }
      return encodedStr;
   }

   /**
    * Encodes a byte array into Base64 notation.
    * 
    * @param source
    *           The data to convert
    * @return byte[] [] The data in Base64-encoded form, or null if source is null
    */
   public static byte[] encodeBytes(byte[] source) {

      byte[] encoded = null;
      if (source == null) {
         encoded = null;
      } else {
         // Output length is rounded up to whole 4-character groups: 4 input bytes give ((4 + 2) /
         // 3) * 4 = 8 characters.
         encoded = new byte[((source.length + 2) / 3) * 4];
         int i = 0, j = 0;
         // Each full 3-byte group becomes 4 characters, for example "Man" becomes "TWFu". The loop
         // stops with 0, 1 or 2 bytes left.
         for (i = 0, j = 0; i < source.length - 2; i += 3) {
            encoded[j++] = ALPHABET[((MiscUtils.unsignedShiftRight(source[i], 2)) & 0x3f)];
            encoded[j++] =
                  ALPHABET[((MiscUtils.unsignedShiftRight(source[i + 1], 4)) & 0xf) | ((source[i] << 4) & 0x3f)];
            encoded[j++] =
                  ALPHABET[((MiscUtils.unsignedShiftRight(source[i + 2], 6)) & 0x3) | ((source[i + 1] << 2) & 0x3f)];
            encoded[j++] = ALPHABET[source[i + 2] & 0x3f];
         }
         // handle end of input data if partial
         if (i < source.length) {
            encoded[j++] = ALPHABET[((MiscUtils.unsignedShiftRight(source[i], 2)) & 0x3f)];
            if (i < source.length - 1) {
               encoded[j++] =
                     ALPHABET[((MiscUtils.unsignedShiftRight(source[i + 1], 4)) & 0xf) | ((source[i] << 4) & 0x3f)];
               encoded[j++] = ALPHABET[(source[i + 1] << 2) & 0x3f];
            } else {
               encoded[j++] = ALPHABET[(source[i] << 4) & 0x3f];
            }
         }
         // pad with equals signs to make up the full char quad
         while (j < encoded.length) {
            encoded[j++] = '=';
         }
      }
      return encoded;
   }

   /**
    * Decodes a base64 string, reading the result as ISO-8859-1
    */
   public static String encode(String str) {
      return (decode(str, null));
   }

   @SneakyThrows
   public static String decode(String str, String stringEncoding) {
      String decodedStr = null;
      if (str == null) {
         decodedStr = null;
      } else {
         if (str.equals("")) {
            decodedStr = str;
         }
         else if (str.equals(" ")) {
            decodedStr = str;
         } else {
            Xml.Encoding xmlEncoding = Xml.Encoding.ISO_8859_1;
            try {
               byte[] ar = decodeBytes(str.getBytes(xmlEncoding.toString()));
               // A null encoding means the decoded bytes are read as ISO-8859-1.
               stringEncoding = (stringEncoding == null) ? xmlEncoding.toString() : stringEncoding;
               decodedStr = new String(ar, 0, ar.length, stringEncoding);
            } catch (RuntimeException ex) {
               throw new Exception(ex.getMessage());
            }
         }
      }
      return decodedStr;
   }

   /**
    * Decodes Base64 data into octets
    * 
    * @param source
    *           Base64-encoded data
    * @return the decoded data
    */
   public static byte[] decodeBytes(byte[] source) {

      byte[] result = null;
      if (source == null) {
         result = null;
      } else {

         // Calculate how many characters at the end should die
         int len = source.length;
         // Trailing '=' characters are not counted. Input must not be empty.
         while (source[len - 1] == '=') {
            len--;
         }

         // Calculate how many bytes to return for this input
         final int outLen = len - (source.length / 4);
         result = new byte[outLen];

         // Characters are replaced in place by their 6-bit values, so the caller's array is
         // overwritten.
         for (int n = 0; n < source.length; n++) {
            source[n] = decodeTable[source[n]];
         }

         // The outer conditions ensure that there are at least four bytes left in
         // the input
         int in = 0, out = 0;
         // Only complete 3-byte groups are handled here. The last one or two bytes are handled
         // after the loop.
         while (out < result.length - 2) {
            // Process the next four input bytes
            result[out] = (byte) (((source[in] << 2) & 0xff) | (MiscUtils.unsignedShiftRight(source[in + 1], 4) & 0x03));
            if (result[out] < 0) {
               result[out] += 256;
            }
            out++;
            result[out] = (byte) (((source[in + 1] << 4) & 0xff) | (MiscUtils.unsignedShiftRight(source[in + 2], 2) & 0x0f));
            if (result[out] < 0) {
               result[out] += 256;
            }
            out++;
            result[out] = (byte) (((source[in + 2] << 6) & 0xff) | (source[in + 3] & 0x3F));
            if (result[out] < 0) {
               result[out] += 256;
            }
            in += 4;
            out++;
         }

         // The end case: determine what kind of extra we have, if any.
         if (out < result.length) {
            result[out] = (byte) (((source[in] << 2) & 0xff) | (MiscUtils.unsignedShiftRight(source[in + 1], 4) & 0x03));
         }

         out++;
         if (out < result.length) {
            result[out] =
                  (byte) (((source[in + 1] << 4) & 0xff) | (MiscUtils.unsignedShiftRight(source[in + 2], 2) & 0x0f));
         }
      }
      return result;
   }

   /**
    * Decodes a base64 string and converts the result with StringUtils.toHex
    */
   public static String decode(String str) {
      // null and "" are returned unchanged. Anything else is decoded as ISO-8859-1 text and passed
      // to StringUtils.toHex with 2.
      if (str == null) {
         str = null;
      } else {
         if (str.equals("")) {
            ;
         } else {
            str = StringUtils.toHex(encode(str), 2);
         }
      }
      return str;
   }

   /**
    * Decodes Base64 data into octets
    * 
    * @param str
    *           String containing Base64 data
    * @return the decoded data
    */
   @SneakyThrows
   public static byte[] decodeToBytes(String str) throws UnsupportedEncodingException {

      byte[] decodedBytes = null;
      // null stays null. Both "" and a single space give an empty array without being decoded.
      if (str == null) {
         decodedBytes = null;
      } else {
         if (str.equals("")) {
            decodedBytes = new byte[0];
         } else if (str.equals(" ")) {
            decodedBytes = new byte[0];
         } else {
            Xml.Encoding xmlEncoding = Xml.Encoding.ISO_8859_1;
            try {
               decodedBytes = decodeBytes(str.getBytes(xmlEncoding.toString()));
            } catch (RuntimeException ex) {
               throw new Exception(ex.getMessage());
            }

         }
      }
      return decodedBytes;
   }
}
