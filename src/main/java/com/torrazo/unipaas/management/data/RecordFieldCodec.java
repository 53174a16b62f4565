package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.ClientManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds record state and the static helpers for the field wire format. That format uses
 * 4-hex-digit length prefixes, with bit 15 marking a value continued in further segments.
 */
public abstract class RecordFieldCodec implements RecordNavigator, Comparable {

  protected boolean  valid;
  protected boolean  nullable;
  protected boolean  hidden;
  /**
   * getId returns Integer.MIN_VALUE until order is assigned.
   */
  protected int order = Integer.MIN_VALUE;
  protected ReferenceList fields;
  protected int count = 0;

  protected RowOperation         type = RowOperation.NONE;
  protected DataView context;

  public final boolean isValid() {
    return valid;
  }

  public final boolean isNullable() {
    return nullable;
  }

  @Override
  public final RowOperation getCursor() {
    return type;
  }

  @Override
  public final int getId() {
    return order;
  }

  @Override
  public final boolean isEmpty() {
    return hidden;
  }

  @Override
  public String getValue(int fieldIndex, boolean hidden) {
    return null;
  }

  /**
   * converts a String which contains hexadecimal values into a String with char values
   * @param hexStr
   *          String which contains hexadecimal values
   * @return String, value of <b>hexStr</b> as char values
   */
  private static String hexToChars(StringBuilder hexStr) {
    // Each two-digit pair becomes one char, so "4142" gives "AB". An odd length makes charAt(i +
    // 1) throw.
    StringBuilder str = new StringBuilder(hexStr.length() / 2);
    for (int i = 0; i < hexStr.length(); i += 2)
      str.append((char) StringHelper.parseRadix(Character.toString(hexStr.charAt(i)) + hexStr.charAt(i + 1), 16));
    return str.toString();
  }

  /**
   * converts an hexadecimal value into its char representation
   * @param hexValue
   *          String with hexadecimal value
   * @return String, char representation of <b>hexValue</b>
   */
  public static String decodeHex(String hexValue) {
    return hexToChars(new StringBuilder(hexValue));
  }

  public static byte[] toBytes(String value, FieldType fieldType) {
    MiscUtils.assertTrue(value != null);

    String formattedValue = new String();
    byte[] buf = null;
    String formatedLenStr = new String();

    // convert to bytes
    String encoding = (TextWidth.isMultiByte()) ? TextWidth.getCharsetName() : ClientManager.getEnvSettings().getEncoding();

    try {
      switch (fieldType) {
        case NUMERIC:
        case DATE:
        case TIME:
          buf = new NumericValue(value).data;
          break;
        case BOOLEAN:
          buf = value.getBytes(ClientManager.getEnvSettings().getEncoding().toString());
          break;
        case ALPHA:
          formattedValue = StringUtils.trimTrailingSpaces(value);
          // The length counts bytes in the chosen encoding, not chars: "AB  " trims to "AB" and
          // gets the prefix "0002".
          String alphaLength = StringHelper.toRadixString(formattedValue.getBytes(encoding).length, 16).toUpperCase();
          for (int i = 0; i < (4 - alphaLength.length()); i++)
            formatedLenStr += "0"; // Adding leading zeroes to make always 2 bytes
          // for the string length.
          formatedLenStr += alphaLength;

          byte[] stringLengthBytes = formatedLenStr.getBytes(ClientManager.getEnvSettings().getEncoding().toString());
          byte[] alphaBuf = formattedValue.getBytes(encoding);

          buf = new byte[stringLengthBytes.length + alphaBuf.length];
          System.arraycopy(stringLengthBytes, 0, buf, 0, stringLengthBytes.length);
          System.arraycopy(alphaBuf, 0, buf, stringLengthBytes.length, alphaBuf.length);
          break;
        case UNICODE:
          formattedValue = StringUtils.trimTrailingSpaces(value);

          alphaBuf = formattedValue.getBytes("UTF-16LE");
          // The length counts UTF-16 units, so "Hi" is 4 bytes with the prefix "0002".
          String unicodeLength  = StringHelper.toRadixString(alphaBuf.length / 2, 16).toUpperCase();
          for (int i = 0; i < (4 - unicodeLength.length()); i++)
            formatedLenStr += "0"; // Adding leading zeroes to make always 2 bytes
          // for the string length.
          formatedLenStr += unicodeLength;

          stringLengthBytes = formatedLenStr.getBytes(ClientManager.getEnvSettings().getEncoding().toString());
          buf = new byte[stringLengthBytes.length + alphaBuf.length];
          System.arraycopy(stringLengthBytes, 0, buf, 0, stringLengthBytes.length);
          System.arraycopy(alphaBuf, 0, buf, stringLengthBytes.length, alphaBuf.length);
          break;
        case BLOB:
          final int BLOB_CHUNK_LEN = 0xFFFF; // size of a blob chunk in bytes
          final int BLOB_LEN_TAG_LEN = 4; // blob length is represented by 4 hex digits
          // calculate data size
          int dataSize = value.getBytes(Xml.Encoding.ISO_8859_1.toString()).length;
          int fullChunks = dataSize / BLOB_CHUNK_LEN;
          int segmentCount = fullChunks;
          // allocates memory for data + segment tags + segment count
          buf = new byte[(segmentCount + 1) * BLOB_LEN_TAG_LEN + dataSize + BLOB_LEN_TAG_LEN];
          int iValue = 0;
          int pos = BLOB_LEN_TAG_LEN;
          // tag for 64k-1 blob fragments
          byte[] blobTag = "FFFF".getBytes(ClientManager.getEnvSettings().getEncoding().toString());
          // Convert each 64k-1 block of dataSize to bytes
          for (int i = 0; i < fullChunks; i++) {
            String blobSegment = value.substring(iValue, iValue + BLOB_CHUNK_LEN);
            iValue += BLOB_CHUNK_LEN;
            byte[] byteSegment = blobSegment.getBytes(Xml.Encoding.ISO_8859_1.toString());
            System.arraycopy(blobTag, 0, buf, pos, blobTag.length);
            pos += blobTag.length;
            System.arraycopy(byteSegment, 0, buf, pos, byteSegment.length);
            pos += byteSegment.length;
          }
          // convert last part of dataSize to bytes
          if ((dataSize % BLOB_CHUNK_LEN) > 0) {
            segmentCount++;
            String blobSegment = value.substring(iValue, iValue + (dataSize - iValue));
            byte[] byteSegment = blobSegment.getBytes(Xml.Encoding.ISO_8859_1.toString());
            String byteLen = Integer.toHexString(byteSegment.length);
            byte[] blobSegLen = ("0000" + byteLen).substring(byteLen.length()).getBytes(ClientManager.getEnvSettings().getEncoding().toString());
            System.arraycopy(blobSegLen, 0, buf, pos, blobSegLen.length);
            pos += blobSegLen.length;
            System.arraycopy(byteSegment, 0, buf, pos, byteSegment.length);
            pos += byteSegment.length;
          }
          // set total segments count
          String byteLen = Integer.toHexString(segmentCount);
          byte[] blobSegCount = ("0000" + byteLen).substring(byteLen.length()).getBytes(ClientManager.getEnvSettings().getEncoding().toString());
          // The count is written last, at offset 0, because it is only final after the remainder
          // check. pos started at 4 to leave room for it. For 70000 bytes the layout is "0002",
          // "FFFF", 65535 bytes, "1171", 4465 bytes.
          System.arraycopy(blobSegCount, 0, buf, 0, blobSegCount.length);
          break;
      }
    } catch (Exception e) {
    }
    return buf;
  }

  /**
   * encodes a field value according to the field type requirements
   *
   * @param fieldValue
   *          String value of a field
   * @param fieldType
   *          FieldType, field type
   * @param vectorBlobElemType
   *          FieldType, field type of blob vector values
   * @param isBase64
   *          boolean, indicates if in Base64 or hex
   * @return String, encoded field value according to the field type requirements
   */
  public static String encodeFieldData(String fieldValue, FieldType fieldType, FieldType vectorBlobElemType, boolean isBase64) {
    MiscUtils.assertTrue(fieldValue != null);
    String fieldData = null;
    StringBuilder value = new StringBuilder();
    int len;
    final short MAXBLOBBUFFERSIZE = 32767;

    int maxLength = ClientManager.getEnvSettings().getMaxNumericLength();

    final int bufferSize = maxLength * 2;

    switch (fieldType) {
      case NUMERIC:
      case DATE:
      case TIME:
        if (!isBase64)
          fieldData = fieldValue.substring(0, bufferSize);
        else
          fieldData = Base64Codec.encode(decodeHex(fieldValue.substring(0, bufferSize)), ClientManager.getEnvSettings().getEncoding());
        break;

      case ALPHA:
      case UNICODE:
        fieldData = StringUtils.trimTrailingSpaces(fieldValue);
        len = fieldData.length();
        int i = 0;
        // NUL chars are sent as escaped runs. Each run is written as the 8000+n header, the n
        // chars before the run, a 4-digit run count, and two hex digits per NUL. The text after
        // the last run gets a plain 4-digit length, and the final return appends that text.
        // Example: "A\0\0B" becomes "8001A000200000001B". An empty value yields just "0000".
        do {
          // indexOf(int) searches for char code 0 here, not the digit '0'.
          int zeroIndex = fieldData.indexOf(0, i);

          if (zeroIndex == -1) { // no "0" in the string
            String fieldLength = StringHelper.toRadixString(len - i, 16).toUpperCase();
            for (int j = 0; j < (4 - fieldLength.length()); j++)
              value.append('0');
            value.append(fieldLength);
            // Earlier segments are already in value, so only the tail after the last NUL run is
            // kept for the final append.
            if (i > 0)
              fieldData = fieldData.substring(i, len);
            i = len;
          } else {
            // Bit 15 (0x8000) in this header marks a segment followed by a NUL run, and the low
            // bits count the chars before it. Adding 32768 always gives at least 4 hex digits, so
            // no zero padding is needed.
            value.append(StringHelper.toRadixString(32768 + zeroIndex - i, 16).toUpperCase());
            value.append(fieldData.substring(i, zeroIndex));// from i to index of '0'
            int c = 1;
            while ((c < (len - zeroIndex)) && fieldData.charAt(zeroIndex + c) == '\0')
              c++;
            String hex0Series = "0000" + StringHelper.toRadixString(c, 16).toUpperCase();
            value.append(hex0Series.substring(hex0Series.length() - 4));
            i = zeroIndex;
            while (c > 0) {
              String tmpVal = "0" + StringHelper.toRadixString(fieldData.charAt(i), 16);
              value.append(tmpVal.substring(tmpVal.length() - 2));
              c--;
              i++;
            }
            // A NUL run that reaches the end closes the value with an empty "0000" segment.
            // Clearing fieldData keeps the final return from appending text twice.
            if (i >= len) {
              value.append("0000");
              fieldData = "";
              break;
            }
          }
        } while (i < len);
        break;

      case BLOB:
      case DOTNET:
      case BLOB_VECTOR:
        i = 0;
        int valueLength = fieldValue.length();
        fieldData = fieldValue;
        if (TextWidth.isMultiByte() && (fieldType == FieldType.BLOB_VECTOR) && ((vectorBlobElemType == FieldType.ALPHA) || (vectorBlobElemType == FieldType.MEMO))) {
          // in multi-byte mode a blob vector of alpha or memo values is sent in chunks of half the size,
          // each chunk length given by its display width
          fieldData = VectorType.normalizeCells(fieldValue);
          // Chunks here are 16383 chars (32767 / 2). Each header holds the display width rather
          // than the char count, and a full chunk adds 0x8000 to the width.
          do {
            if (fieldData.length() < (i + MAXBLOBBUFFERSIZE / 2)) {
              if (i > 0) {
                fieldData = fieldData.substring(i);
              }
              String fieldLength = StringHelper.toRadixString(TextWidth.displayWidth(fieldData), 16).toUpperCase();
              for (int j = 0; j < (4 - fieldLength.length()); j++) {
                value.append('0');
              }
              value.append(fieldLength);

              try {
                if (!isBase64)
                  fieldData = StringUtils.toHex(fieldData, 4);
                else
                  fieldData = Base64Codec.encode(fieldData, true, ClientManager.getEnvSettings().getEncoding());
                i = valueLength;
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              String fieldDataPortion = fieldData.substring(i, i + MAXBLOBBUFFERSIZE / 2);
              value.append(StringHelper.toRadixString(TextWidth.displayWidth(fieldDataPortion) + 32768, 16).toUpperCase());
              try {
                if (!isBase64)
                  fieldDataPortion = StringUtils.toHex(fieldDataPortion, 4);
                else
                  fieldDataPortion = Base64Codec.encode(fieldDataPortion, true, ClientManager.getEnvSettings().getEncoding());
                value.append(fieldDataPortion);
                // Adding 0000 at the end because the end of the blob is 0 length
                value.append("0000");
                i += MAXBLOBBUFFERSIZE / 2;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } while (i < valueLength);
        } else {
          do {
            // Plain blobs go in chunks of 32767 chars. Each full chunk is "FFFF", its encoded
            // data, then "0000". The last, shorter chunk gets its real length in 4 hex digits, and
            // its data is appended by the final return. Lengths count chars before hex or Base64
            // encoding.
            if (valueLength < (i + MAXBLOBBUFFERSIZE)) {
              String fieldLength = StringHelper.toRadixString(valueLength - i, 16).toUpperCase();
              for (int j = 0; j < (4 - fieldLength.length()); j++) {
                value.append('0');
              }
              value.append(fieldLength);
              if (i > 0)
                fieldData = fieldData.substring(i, valueLength);
              if (!isBase64)
                fieldData = StringUtils.toHex(fieldData, 4);
              else
                fieldData = Base64Codec.encode(fieldData, ClientManager.getEnvSettings().getEncoding());
              i = valueLength;
            } else {
              value.append("FFFF");
              if (!isBase64)
                value.append(StringUtils.toHex(fieldData.substring(i, i + MAXBLOBBUFFERSIZE), 4));
              else
                value.append(Base64Codec.encode(fieldData.substring(i, i + MAXBLOBBUFFERSIZE), ClientManager.getEnvSettings().getEncoding()));
              value.append("0000");
              i += MAXBLOBBUFFERSIZE;
            }
          } while (i < valueLength);
        }
        break;

      default:
        fieldData = fieldValue;
        break;
    }
    return value.append(fieldData).toString();
  }

  /**
   * decodes a field value according to the field type requirements
   *
   * @param rawData
   *          bytes read from server
   * @param fieldType
   *          FieldType, the type of the field
   * @param nLength
   *          int, not used
   * @param vectorBlobElemType
   *          StorageType, storage type of the value
   * @param ofs
   *          offset to identify the starting point to read data; advanced past the value
   * @return Object, the resulting value
   */
  public static Object decodeValue(byte[] rawData, FieldType fieldType, int nLength, MagicConstants.FieldType vectorBlobElemType, Holder<Integer> ofs) {
    Object value = null;
    String encoding = null;

    if (TextWidth.isMultiByte()) {
      encoding = TextWidth.getCharsetName();
    } else {
      encoding = ClientManager.getEnvSettings().getEncoding();
    }

    int len = 0;

    try {
      switch (fieldType) {
        case NUMERIC: {
          // Every case reads a 4-hex-digit length in the env encoding, moves ofs past it, and
          // reads the payload at the new ofs. The move past the payload is left to the shared
          // ofs.value + len after the switch.
          int prevofs = ofs.value;
          ofs.value = ofs.value + 4;
          len = StringHelper.parseRadix(new String(rawData, prevofs, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          switch (vectorBlobElemType) {
            case NUMERIC_SIGNED: {
              byte[] resRaw = new byte[len];
              System.arraycopy(rawData, ofs.value, resRaw, 0, resRaw.length);
              // getInt needs at least 4 bytes in resRaw, so len must be 4 or more.
              value = ByteBuffer.wrap(resRaw).order(ByteOrder.LITTLE_ENDIAN).getInt();
              break;
            }
            case NUMERIC_PACKED_DEC:
            case NUMERIC_STRING: {
              value = new String(rawData, ofs.value, len, ClientManager.getEnvSettings().getEncoding().toString());
              break;
            }
            case NUMERIC_FLOAT: {
              byte[] resRaw = new byte[len];
              System.arraycopy(rawData, ofs.value, resRaw, 0, resRaw.length);
              value = ByteBuffer.wrap(resRaw).order(ByteOrder.LITTLE_ENDIAN).getDouble();
              break;
            }
          }
          break;
        }
        case DATE:
        case TIME: {
          int prevofs = ofs.value;
          ofs.value = ofs.value + 4;
          len = StringHelper.parseRadix(new String(rawData, prevofs, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          switch (vectorBlobElemType) {
            case TIME_INTEGER:
            case DATE_INTEGER: {
              byte[] resRaw = new byte[len];
              System.arraycopy(rawData, ofs.value, resRaw, 0, resRaw.length);
              value = ByteBuffer.wrap(resRaw).order(ByteOrder.LITTLE_ENDIAN).getInt();
              break;
            }
            case TIME_STRING:
            case DATE_STRING: {
              value = new String(rawData, ofs.value, len, ClientManager.getEnvSettings().getEncoding().toString());
              break;
            }
          }
          break;
        }
        case BOOLEAN: {
          int prevofs = ofs.value;
          ofs.value = ofs.value + 4;
          len = StringHelper.parseRadix(new String(rawData, prevofs, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          byte[] resRaw = new byte[len];
          System.arraycopy(rawData, ofs.value, resRaw, 0, resRaw.length);
          // getShort needs a length of at least 2.
          value = ByteBuffer.wrap(resRaw).order(ByteOrder.LITTLE_ENDIAN).getShort();
          break;
        }
        case ALPHA: {
          int prevofs = ofs.value;
          ofs.value = ofs.value + 4;
          len = StringHelper.parseRadix(new String(rawData, prevofs, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          value = new String(rawData, ofs.value, len, encoding);
          break;
        }
        case UNICODE: {
          int prevofs = ofs.value;
          ofs.value = ofs.value + 4;
          // the length is given in characters (2 bytes each)
          len = 2 * StringHelper.parseRadix(new String(rawData, prevofs, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          value = new String(rawData, ofs.value, len, "UTF-16LE");
          break;
        }
        case BLOB: {
          int prevofs = ofs.value;
          ofs.value = ofs.value + 2;
          String string = new String(rawData, prevofs, 2, ClientManager.getEnvSettings().getEncoding().toString());

          // segment count as a little-endian short
          byte[] resRaw=new byte[2];
          System.arraycopy(rawData, prevofs, resRaw, 0, resRaw.length);
          int lengthStringAsInt = ByteBuffer.wrap(resRaw).order(ByteOrder.LITTLE_ENDIAN).getShort();

          // segment length represented by 4 hex digits
          len = StringHelper.parseRadix(new String(rawData, ofs.value, 4, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          ofs.value = ofs.value + 4;

          // Bit 15 of the segment length marks a value spread over several segments.
          // readSpannedBytes then returns the bytes consumed, which becomes len for the final
          // advance. (short)0x8000 widens to -32768, and since len has at most 4 hex digits, the
          // AND tests only bit 15.
          if (((len) & ((short)0x8000)) > 0) {
            StringBuilder stringValue = new StringBuilder();
            len = readSpannedBytes(rawData,len, ofs.value, fieldType, stringValue, false,(short)lengthStringAsInt);
            string=stringValue.toString();
          }
          else
            string = new String(rawData, ofs.value, len, ClientManager.getEnvSettings().getEncoding().toString());
          // Any other vectorBlobElemType leaves value null, but ofs still advances past the data.
          switch (vectorBlobElemType) {
            case ANSI_BLOB:
            case UNICODE_BLOB: {
              value = BlobType.decodeBlob(string);
              break;
            }
            case BLOB: {
              value = BlobType.stripPrefix(string).getBytes(ClientManager.getEnvSettings().getEncoding().toString());
              break;
            }
          }
          break;
        }
      }
      // If any step above throws, the exception is dropped and value stays null. ofs may already
      // have moved past the length header.
      ofs.value = ofs.value + len;
    } catch (Exception e) {
    }
    return value;
  }

  public static String parseField(String data, FieldType fieldType, int fileSize, boolean isBase64, FieldType vectorBlobElemType, Holder<Integer> endOfs) {
    String result = "";
    int nLength = 0;
    int startOfs = 0;

    if ((fieldType == FieldType.ALPHA) || (fieldType == FieldType.UNICODE) || (fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR)
        || (fieldType == FieldType.DOTNET)) {
      startOfs = 4;
      nLength = StringHelper.parseRadix(data.substring(0, startOfs), 16); // number of chars as hex

    } else if (fieldType == FieldType.BOOLEAN)
      nLength = 1;
    else {
      int nMaxLength = ClientManager.getEnvSettings().getMaxNumericLength();

      // With isBase64 set, the field is read as hex, two digits per byte. Otherwise it is read as
      // Base64, 4 chars per 3 bytes rounded up. For a max length of 10 that is 20 or 16 chars.
      if (isBase64)
        nLength = nMaxLength * 2; // 'nMaxLength' was the number of digits
      else
        nLength = (nMaxLength + 2) / 3 * 4;
    }

    try {
      int fieldEnd;
      // Bit 15 marks a field spanned over several segments, and the low 15 bits hold the first
      // portion's length.
      if ((nLength & 0x8000) > 0) {
        // a field that is spanned over more then one segment of data
        StringBuilder fieldData = new StringBuilder();
        int nPortion = nLength & 0x7FFF;
        int fieldLength = nPortion;

        // Blob lengths count bytes and are turned into encoded chars here. Alpha and unicode
        // lengths are used as char counts.
        if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
          if (isBase64)
            fieldLength = 2 * nPortion; // 2 digits per byte
          else
            fieldLength = (nPortion + 2) / 3 * 4;
        }
        endOfs.value = readSpannedString(data, fieldLength, startOfs, fieldType, fieldData, isBase64);
        result = fieldData.toString();
        // the position in the received data where processing of this field ended
        fieldEnd = endOfs.value + startOfs;
      } else {
        if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
          if (isBase64)
            nLength = 2 * nLength;
          else
            nLength = (nLength + 2) / 3 * 4;
        }

        // startOfs stays 0 for boolean and numeric fields, which carry no length prefix.
        fieldEnd = startOfs + nLength; // points at next field

        if (fieldEnd > data.length()) {
          throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
        } else {
          if (TextWidth.isMultiByte() && (fieldType == FieldType.BLOB_VECTOR)) {

            boolean isUTF8Type = (vectorBlobElemType == FieldType.ALPHA);
            result = convertField(data.substring(startOfs, fieldEnd), fieldType, isBase64, isUTF8Type);
          } else {
            result = parseFieldValue(data.substring(startOfs, fieldEnd), fieldType, isBase64);
          }
        }
      }
      if ((fieldType == FieldType.ALPHA) || (fieldType == FieldType.UNICODE)) {
        result = StringUtils.padRight(result, fileSize); // Add spaces (if necessary) up to fieldSize

        // we want to make sure that the size of the field will be as defined in Magic
        if ((fieldType == FieldType.ALPHA) && TextWidth.isMultiByte()) {
          // In multi-byte mode, padding by char count can exceed the width, so the result is cut
          // to fileSize display columns.
          result = TextWidth.leftByWidth(result, fileSize);
        }
      }
      endOfs.value = fieldEnd;
    } catch (Exception ex) {
      // The original exception type reaches callers unwrapped, although this method declares none.
      throw sneakyThrow(ex);
    }

    return result;
  }

  /**
   * converts the received string value from server to the client expected value
   *
   * @param receivedString
   *          String, received string value from server
   * @param type
   *          FieldType, the field type
   * @param isBase64
   *          boolean, indicates if in Base64 or hex
   * @return String, converted string source field value
   */
  public static String parseFieldValue(String receivedString, FieldType type, boolean isBase64) {
    return convertField(receivedString, type, isBase64, false);
  }

  /**
   * convert the received string value to char representation
   *
   * @param receivedString
   *          String, received string value from server
   * @param type
   *          FieldType, the field type
   * @param isBase64
   *          boolean, indicates if in Base64 or hex
   * @param isUTF8Type
   *          boolean, not used
   * @return String, String, converted field value
   */
  protected static String convertField(String receivedString, FieldType type, boolean isBase64, boolean isUTF8Type) {
    // isUTF8Type is not read. Blob types with the flag set go through decodeHex. Other types
    // without it are Base64-decoded, and blob types without it are Base64-encoded. Non-blob types
    // with the flag set are returned unchanged.
    String convertedValue = receivedString;
    if (isBase64) {
      if ((type == FieldType.BLOB) || (type == FieldType.BLOB_VECTOR) || (type == FieldType.DOTNET)) {
        convertedValue = decodeHex(receivedString);
      }
    } else if ((type != FieldType.BLOB) && (type != FieldType.BLOB_VECTOR) && (type != FieldType.DOTNET)) {
      convertedValue = Base64Codec.decode(receivedString);
    } else {
      convertedValue = Base64Codec.encode(receivedString);
    }
    return convertedValue;
  }

  /**
   * gets the data for a field that is spanned over more then one segment of data up to a segment that ends with "0000" indicating the end of the encoded field handles string like: nSeg(4 hex digits) Size_Of_Segment0 Field0 Size_Of_Segment1
   * Field1 ... ... Size_Of_SegmentN FieldN returns the field as string in "data"
   *
   * @param data
   *          String, string from which to read
   * @param nLength
   *          int, the number of characters to read
   * @param nReadStart
   *          int, indicates the starting location to read
   * @param fieldtype
   *          FieldType, the field type
   * @param sbFieldValue
   *          StringBuilder, where to store the value (used as an output)
   * @param isBase64
   *          boolean, indicates if in Base64 or hex
   * @return int, indicate to the current data location, or if it more than one segment of data then the end position of the current data in all segments
   */
  public static int readSpannedString(String data, int nLength, int nReadStart, FieldType fieldtype, StringBuilder sbFieldValue, boolean isBase64) {
    // Reads the first portion (nLength chars, converted by parseFieldValue), then a 4-hex length
    // and that portion as hex pairs, then another 4-hex length. With bit 15 set it recurses;
    // otherwise that is the last portion. Returns the chars consumed from nReadStart.
    int retVal = 0;

    try {
      // startOfs is set to the position where we left off
      int startOfs = nReadStart;
      int endOfs = startOfs + nLength;

      if (endOfs > data.length()) {
        throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
      } else {
        // Empty the string that will hold the field's value
        sbFieldValue.delete(0, sbFieldValue.length());

        // Keep the new segment content
        sbFieldValue.append(parseFieldValue(data.substring(startOfs, endOfs), fieldtype, isBase64));
        startOfs += nLength;

        // extract the value of the new spanned portion
        nLength = StringHelper.parseRadix(data.substring(startOfs, startOfs + 4), 16);
        startOfs += 4;
        // endOfs is updated to current spanned content length
        if (isBase64) {
          // endOfs is sized by the flag, but the loop below always reads two hex digits per char.
          endOfs = startOfs + (2 * nLength);
        } else {
          endOfs = startOfs + (((nLength + 2) / 3) * 4);
        }

        if (endOfs > data.length()) {
          throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
        } else {
          while (startOfs < endOfs) {
            sbFieldValue.append((char) StringHelper.parseRadix(data.substring(startOfs, startOfs + 2), 16));
            startOfs += 2;
          }
        }
        // startOfs is now pointing to the next length indicator
        nLength = StringHelper.parseRadix(data.substring(startOfs, startOfs + 4), 16);
        startOfs += 4;
        // Only the 4-hex-digit value's bit 15 decides whether another spanned level follows.
        boolean isStrSpanned = nLength > 0 && ((nLength & (short) 0x8000) > 0);

        if (isStrSpanned) {
          StringBuilder sbField = new StringBuilder();

          nLength &= 0x7FFF;
          int fieldLength = nLength;
          if ((fieldtype == FieldType.BLOB) || (fieldtype == FieldType.BLOB_VECTOR)) {
            if (isBase64) {
              fieldLength = 2 * nLength;
            } else {
              fieldLength = (nLength + 2) / 3 * 4;
            }
          }
          int read = readSpannedString(data, fieldLength, startOfs, fieldtype, sbField, isBase64);
          sbFieldValue.append(sbField.toString());
          // read counts from startOfs, which is already past the header just consumed.
          endOfs = startOfs + read;
        } else {
          if ((fieldtype == FieldType.BLOB) || (fieldtype == FieldType.BLOB_VECTOR)) {
            if (isBase64) {
              nLength = 2 * nLength;
            } else {
              nLength = (nLength + 2) / 3 * 4;
            }
          }

          endOfs = startOfs + nLength;

          if (endOfs > data.length()) {
            throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
          } else {
            sbFieldValue.append(parseFieldValue(data.substring(startOfs, endOfs), fieldtype, isBase64));
          }
        }
      }
      retVal = endOfs - nReadStart;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }

    return retVal;
  }

  /**
   * Declared to throw, but decodeValue calls it inside its own try, which drops any exception.
   */
  public static int readSpannedBytes(byte[] data, int nLength, int nReadStart, FieldType fieldtype, StringBuilder sbFieldValue, boolean isBase64, short lengthAsInt) throws Exception {
    int retVal = 0;

    // startOfs is set to the position where we left off
    int startOfs = nReadStart;
    int endOfs = startOfs + nLength;

    if (endOfs > data.length) {
      throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
    } else {
      // Empty the string that will hold the field's value
      sbFieldValue.delete(0, sbFieldValue.length());

      // Keep the new segment content
      sbFieldValue.append(new String(data, startOfs, nLength, ClientManager.getEnvSettings().getEncoding().toString()));
      startOfs += nLength;

      // lengthAsInt is the remaining segment count from the BLOB header. Each level takes one, and
      // recursion continues only while more remain.
      lengthAsInt -= 1;
      boolean isStrSpanned = lengthAsInt>0;
      if (isStrSpanned) {
        StringBuilder sbField = new StringBuilder();
        int lengthOfLengthAsHex = 4;
        // the next 4 hex digits are read but not used
        byte[] resRaw = new byte[lengthOfLengthAsHex];
        System.arraycopy(data, startOfs, resRaw, 0, resRaw.length);
        nLength = Integer.valueOf(new String(resRaw, ClientManager.getEnvSettings().getEncoding().toString()), 16);

        startOfs += lengthOfLengthAsHex;
        if (startOfs > data.length) {
          throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
        } else {
          // extract the value of the new spanned portion
          resRaw = new byte[lengthOfLengthAsHex];
          System.arraycopy(data, startOfs, resRaw, 0, resRaw.length);
          nLength = Integer.valueOf(new String(resRaw, ClientManager.getEnvSettings().getEncoding().toString()), 16);
          startOfs += lengthOfLengthAsHex;
        }

        isStrSpanned = nLength > 0 && ((nLength & (short) 0x8000) > 0);

        if (isStrSpanned) {
          int read = readSpannedBytes(data, nLength, startOfs, fieldtype, sbField, isBase64,lengthAsInt);
          sbFieldValue.append(sbField.toString());
          endOfs = startOfs + read;
        } else {
          endOfs = startOfs + nLength;
          if (endOfs > data.length) {
            throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
          } else {
            sbFieldValue.append(new String(data, startOfs, nLength, ClientManager.getEnvSettings().getEncoding().toString()));
          }
        }
        retVal = endOfs - nReadStart;
      }
    }

    return retVal;
  }

  /**
   * parses a '$'-separated list of field references into the fields list of the record
   */
  public void parseFieldList(String fieldList) {

    // empty field list - nothing needs to be done
    if (StringHelper.isNullOrEmpty(fieldList)) {
      return;
    }

    // Entries are separated by '$', and each must have the form "index,taskId".
    String[] fieldRecList = StringUtils.splitLiteral(fieldList, "$"); //$NON-NLS-1$
    for (String field : fieldRecList) {
      fields.addItem(FieldRef.parse(field, context));
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and T is inferred as RuntimeException, so the throw compiles without a
    // throws clause. The return type only lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }

  public static class FieldRef extends Reference {

    public final int index;

    public FieldRef(int idx, DcValues fld) {
      super(fld);
      index = idx;
    }

    public DcValues getTarget() {
      return (DcValues)getReferent();
    }

    @Override
    public Reference copy() {
      return new FieldRef(index, (DcValues)getReferent());
    }

    public static FieldRef parse(String fieldInfo, DataView dataview) {
      int separator = fieldInfo.indexOf(","); //$NON-NLS-1$
      // An entry without a comma makes substring(0, -1) throw.
      int index = Integer.parseInt(fieldInfo.substring(0, separator));
      int taskId = Integer.parseInt(fieldInfo.substring(separator + 1));
      return new FieldRef(index, dataview.getDcValues(taskId));
    }

    @Override
    public Object clone() {
      return copy();
    }
  }
}
