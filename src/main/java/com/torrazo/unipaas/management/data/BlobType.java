package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.ClientManager;

public class BlobType {
  
  public static char TYPE_ISO_8859_1 = '0'; // ISO-8859-1
  public static char TYPE_UTF_8      = '1'; // UTF-8
  public static char TYPE_UTF_16LE   = '2'; // UTF-16 (Little Endian)
  public static char TYPE_BINARY     = '3';
  
  // returns the type of a Blob / Memo value 
  // prefixedValue is the string containing the Blob and its header 
  // the returned value is one of Blob types as enumerated above
  public static char getContentType(String prefixedValue){
    char type = TYPE_ISO_8859_1;
    
    try{
      String[] attributes = StringUtils.splitLiteral(getPrefix(prefixedValue), ",;");
      type = attributes[attributes.length - 2].charAt(0);  // content type: the prefix's last part
    }catch (RuntimeException e){
      throw sneakyThrow(new Exception(" in BlobType.getContentType blob is in invalid format"));
    }
    return type;
  }
  
  public static String buildPrefix(char type) {
    return type + ","+ 0;
  }
  
  public static String buildTypeMarker (char type) {
    return type + ";";
  }

  public static String getPrefix(String prefixedValue){
    return prefixedValue.substring(0, prefixedValue.indexOf(';') + 1);
  }
  
  private static String getCharsetName(char type) {
    return (type == TYPE_UTF_16LE ? "UTF_16LE" : ( type == TYPE_UTF_8 ? (TextWidth.isMultiByte() ? TextWidth.getCharsetName() : "UTF_8"): "ISO_8859_1"));
  }
  
  // converts bytes in the environment encoding to UTF-8 
  // returns null if conversion fails
  private static byte[] convertToUtf8Bytes (byte[] utf16Bytes) { 
    byte[] utf8BytesArr = null;
    try {
      String value = new String(utf16Bytes, 0, utf16Bytes.length, ClientManager.getEnvSettings().getEncoding().toString());
      utf8BytesArr = value.getBytes(Xml.Encoding.UTF_8.toString());
    }
    catch (Exception e) { 
      
    }
    return utf8BytesArr;
  }
  
  // converts a UTF-16LE series of bytes to the environment encoding 
  // returns null if conversion fails
  private static byte[] convertFromUtf16Bytes (byte[] utf16Bytes) {
    byte[] utf8BytesArr = null;
    try {
      String value = new String(utf16Bytes, 0, utf16Bytes.length, "UTF-16LE");
      utf8BytesArr = value.getBytes(ClientManager.getEnvSettings().getEncoding().toString());
    }
    catch (Exception e) { 
      
    }
    return utf8BytesArr;
  }

  // extracts and returns the actual data from a blob value (without the prefix),
  // or null if it cannot be decoded
  public static String decodeBlob (String prefixedValue) {
    String data = null;
    char type;
    char newType;
    byte[] blobBytes;
    int trunc;
    
    if (isValidBlob(prefixedValue)) {
      try {
        type = getContentType(prefixedValue);
        newType = type;
        if (type != TYPE_UTF_16LE)
          newType = TYPE_UTF_8;
  
        blobBytes = getBlobBytes(prefixedValue);
        data = new String(blobBytes, 0, blobBytes.length, getCharsetName(newType).toString());
        trunc = data.indexOf('\0');
        if (trunc != -1)
        	data = data.substring(0, trunc);
      }
      catch (Exception e) {
        data = null;
      }
    }
    else {
      MiscUtils.assertTrue(false);  // unexpected header prefix or header format
    }
    return data;
  }
  
  // encodes a text value ("data" parameter) using the selected convert type ("convertTo" parameter).
  // returns the value with its prefix or null if conversion fails

  public static String encodeBlob(String data, char convertTo) {
    char type;
    String blob = null;
    
    type = convertTo;
    if (convertTo != TYPE_UTF_16LE)
      type = TYPE_UTF_8;
    
    try {
      byte[] encodedArr = data.getBytes(getCharsetName(type).toString());
      
      blob = buildBlob(encodedArr, convertTo);
    }
    catch (Exception e) {
      blob = null;
    }
    
    return blob;
  }
  
  public static byte[] getBlobBytes (String prefixedValue) {
    String s = stripPrefix(prefixedValue);
    byte[] bytes = null;
    
    try {
      bytes = s.getBytes(Xml.Encoding.ISO_8859_1.toString());
    }
    catch (Exception e) { }
    
    return bytes;
  }
  
  public static String buildBlob (byte[] data, char type) {
    String blob = buildTypeMarker(type);
    String dataString = null;
    
    try {
      dataString = new String(data, 0, data.length, Xml.Encoding.ISO_8859_1.toString());
    }
    catch (Exception e) { }
    
    blob += dataString;
    return blob;      
  }

  // converts the data of a blob to the content type of the supplied format ("blobFormat" parameter)
  // and returns it with the matching prefix. returns an empty string if the conversion fails
  public static String convertBlob(String blobFormat, String blobData) {
    
    if (blobData == null)
      blobData = null;

    else if (blobFormat != null) {
      byte[] data = getBlobBytes(blobData);
      try {
        char type = getContentType(blobFormat);
        char currDataType = getContentType(blobData);
        if (currDataType == TYPE_UTF_8 && type == TYPE_UTF_16LE)
          data = convertToUtf8Bytes(data);
        else if (currDataType == TYPE_UTF_16LE && type == TYPE_UTF_8)
          data = convertFromUtf16Bytes(data);
        
        blobData = buildBlob (data, type);
      }
      catch (Exception e) {
        e.printStackTrace();
        blobData = "";
      }
    }
    return blobData;
  }
  
  // deletes the prefix (up to and including the ';') and returns only the data
  public static String stripPrefix (String value) {
    if (value != null) {
      int start = value.indexOf(';');
      if(start < 0)
        System.out.println("Error: invalid blob prefix");
      return value.substring(start + 1);
    }
    return null;
  }

  public static boolean isValidBlob (String prefixedValue) {
    boolean isValid = true;
    char type;
    
    if (prefixedValue == null || prefixedValue.indexOf(';') < 0)
      isValid =  false;
      
    if (isValid) {
      try {
        type = getContentType(prefixedValue);
        if (type == TYPE_UTF_8 || type == TYPE_BINARY ||
            type == TYPE_UTF_16LE || type == TYPE_ISO_8859_1)
          ;
        else
          isValid = false;
      }
      catch (Exception e) {
        // the exception is only logged; the value keeps counting as valid
        e.printStackTrace();
      }
    }
    
    return isValid;
  }
  
  // sets the blob prefix's content type character and returns the modified string.
  // throws an exception if the string is in an invalid format
  public static String setContentType (String blob, char type) throws Exception {
    try {
      int pos = blob.indexOf(";");
      String prefix = blob.substring(0, pos);
      String display = blob.substring(pos + 1, pos + 1 + (blob.length() - (prefix.length()+1)));
      
      String[] blobList = StringUtils.splitLiteral(prefix, ",;");
      prefix = "";
      for (int i = 0; i < 5; i++) {
        if (i == 4)
          prefix += type + ",";
        else
          prefix += blobList[i] + ",";
      }
      blob = prefix.substring(0, prefix.length() - 1) + ";" + display;
    }
    catch (RuntimeException e) {
      throw new Exception(" in BlobType.setContentType : invalid format");
    }
    
    return blob;
  }
  
  // returns the length of the prefix (including the ';') if it exists and exception if not
  public static int getPrefixLength (String prefixedValue) throws Exception {
    try {
      int pos = prefixedValue.indexOf(';') + 1;
      String prefix = prefixedValue.substring(0, pos);
      if (pos > 0 && StringUtils.splitLiteral(prefix, ",").length == 5)
        return pos;
    }
    catch (RuntimeException e) {}
    
    throw new Exception(" in XMLparser.blobPrefixLength invalid format");
  }
  
  // builds a prefix with the given length
  public static String buildLengthPrefix (int len) {
    return len +""+  '\0'  +","+ TYPE_ISO_8859_1 +";";  
  }
  
  // returns length if it is in the string and 0 if not
  public static int getLength(String blob) {
    int retval = 0;
    
    String[] blobList = StringUtils.splitLiteral(blob, ",;");
    if (blobList.length > 5) {
      try {
        retval = Integer.parseInt(blobList[0]);
      }
      catch (RuntimeException e) { }
    }
    return retval;
  }
  
  // a value containing a ';' is still reported as not prefixed
  public static boolean hasPrefix(String memoString) {
    boolean retVal = true;
    boolean isPrefixed = false;
    if (memoString.indexOf(';') < 0)
      retVal = false;
    
    return !retVal ? retVal : isPrefixed;
  }
  
  public static int getPrefixSize(String memoString) {
  	int retVal = 0;
  	try {
	    String[] blobList = StringUtils.splitLiteral(memoString, ",;");
	    if (blobList.length > 5) {
	    	retVal = memoString.length();
	    	for (int i = 0; i < 5; i++) {
	    		retVal = retVal - blobList[i].length() - 1;
	    	}
	    }
  	}
  	catch (RuntimeException e) { 		// do nothing
  	}	
  	return retVal;
  }
  
  // returns the blob type from an integer code
  public static char typeFromCode (int code) {
    char type = ' ';
    
    switch (code) {
    case 0:
      type = BlobType.TYPE_ISO_8859_1;
      break;
    case 1:
      type = BlobType.TYPE_UTF_8;
      break;
    case 2:
      type = BlobType.TYPE_UTF_16LE;
      break;
    case 3:
      type = BlobType.TYPE_BINARY;
      break;
    }
    
    return type;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
