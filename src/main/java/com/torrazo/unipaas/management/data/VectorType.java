package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.management.gui.FieldFormatter;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A vector value kept in a "mgbtMGVEC" blob string. The raw string is parsed into cells
 * only when a cell is accessed.
 */
public class VectorType {
  // a single cell of the vector
  public class Cell {
    protected String value; // cell value ( null if no value in cell )
    protected boolean isNull; // if the value in cell is null or not
    /**
     * Only blob cells use the prefix. It holds the blob properties written ahead of the value.
     */
    public String prefix;

    protected Cell(String v, boolean n) {
      value = v;
      isNull = n;
    }

    protected Cell(String v, boolean n, String p) {
      value = v;
      isNull = n;
      prefix = p;
    }
}

  private FieldType type;
  private char flag;
  private String defaultValue;
  private boolean nullDefault;
  private long cellLength;
  private boolean materialized;
  private boolean editable;
  private ArrayList<Cell> cells = new ArrayList<Cell>();
  private StringBuilder nullFlags;
  private StringBuilder cellData;
  private String raw; 
  private String charset;  

  public VectorType(FieldType t, char f, String d, boolean n, boolean e, long l) {
    type = t;
    flag = f;
    defaultValue = d;
    nullDefault = n;
    // we save the cellLength as the length in the DB (we double it if it's unicode)
    cellLength = (type == FieldType.UNICODE ? l * 2 : l);
    materialized = true;
    editable = e;
    nullFlags = new StringBuilder();
    cellData = new StringBuilder();
    // This serializes the empty vector straight away, so raw is valid before any cell is set.
    raw = toString();
    this.charset = TextWidth.isMultiByte() ? TextWidth.getCharsetName() : null;
  }

  public VectorType(String raw) {
    materialized = false;
    this.raw = raw;
    this.charset = TextWidth.isMultiByte() ? TextWidth.getCharsetName() : null;
  }
    
  public VectorType(FieldBase field) {
    type = field.getVecCellsAttr();
    flag = field.getCellContentType();
    defaultValue = field.getRawValue();
    nullDefault = field.isUseDisplayValue();
    cellLength = (type == FieldType.UNICODE ? field.getVecCellsSize() * 2 : field.getVecCellsSize());// we save the cellLength as
                                                             // the length in the DB (we double it if
                                                             // it's unicode)
    materialized = true;
    editable = field.isNullAllowed();
    nullFlags = new StringBuilder();
    cellData = new StringBuilder();
    raw = toString();
  }
   
  private void parseBlob() {
    String str;
    StringTokenizer tokenizer;
    int blobPrefixLength;
    String nullFlagsStr, cellsStr;
    int idx, len;
    boolean retainedCharset = false ;

    try {
      // When the text right after the prefix is exactly "mgbt", alpha and memo text is used as is.
      // Otherwise, in multibyte mode, it is re-decoded from ISO-8859-1 bytes into the current
      // charset.
      retainedCharset = hasMgbtHeader (raw);
      blobPrefixLength = BlobType.getPrefixLength(raw);
      tokenizer = new StringTokenizer(raw.substring(blobPrefixLength), ",");
      
      // Parsing runs only once. After materialized is set, later calls from the getters and
      // setters do nothing.
      if (!materialized) {
        // check if this is a well formated blob
        if (!isValidFormat(raw))
          throw new Exception("in VectorType.init wrong vector format");
        
        flag = BlobType.getContentType(BlobType.getPrefix(raw));
         
        // skip the "mgbtMGVEC" sign and the two fields after it
        str = tokenizer.nextToken();
        // Offset of the first field after the sign: the prefix, "mgbt" (4), "MGVEC" (5) and the
        // comma. The next two lines add the two small fields that buildHeader writes as "5" and
        // "1".
        len = blobPrefixLength + 4 + 5 + 1;
        len += tokenizer.nextToken().length() + 1;
        len += tokenizer.nextToken().length() + 1;
        type = FieldType.fromCode(tokenizer.nextToken().charAt(0));
        str = tokenizer.nextToken();
        cellLength = Integer.parseInt(str);
        // Two characters cover the one-character type code and its comma, then come the cell
        // length digits and their comma. With cellLength 10 this adds 2 + 2 + 1 = 5.
        len += 2 + str.length() + 1; // field type and cell length
          
        // get the default value from the raw
        if(type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
          // Numeric, date and time cells are held as hex text with two digits per raw character.
          // buildHeader and setValue decode them back before writing.
          defaultValue = StringUtils.toHex(raw.substring(len, len + (int)cellLength), 2);
        } else if(type == FieldType.ALPHA || type == FieldType.MEMO) {
          defaultValue = raw.substring(len, len + (int)cellLength);
          if (this.charset != null && !retainedCharset) {
            try {
				defaultValue = new String(defaultValue.getBytes(Xml.Encoding.ISO_8859_1.toString()), 0, defaultValue.getBytes(Xml.Encoding.ISO_8859_1.toString()).length,
				    this.charset.toString());
			} catch (Exception e) {}
          }
        }else if(type == FieldType.UNICODE) {
          defaultValue = raw.substring(len, len + (int)cellLength);
	    	try
	        {
	          byte[] bytes = defaultValue.getBytes(Xml.Encoding.ISO_8859_1.toString());
	          defaultValue = new String(bytes, 0, bytes.length, Xml.Encoding.UTF_8.toString());
	        }
	        catch (Exception e) {}
        } else {  
          defaultValue = raw.substring(len, len + (int)cellLength);
        }
        len += cellLength + 1;
        
        // The default value is a fixed-width field of cellLength characters that may itself
        // contain commas, so it is skipped by length and tokenizing restarts after it.
        tokenizer = new StringTokenizer(raw.substring(len), ",");
  
        str = tokenizer.nextToken();
        nullDefault = FieldFormatter.isOne(str);
        len += str.length() + 1;
        str = tokenizer.nextToken();
        editable = FieldFormatter.isOne(str);
        len += str.length() + 1;
        str = tokenizer.nextToken(); // we don't need cellLength again
        len += str.length() + 1;
        str = tokenizer.nextToken();
        long numOfCells = Integer.parseInt(str);
        len += str.length() + 1;
        // the following field is not needed since we already know if the type is a blob
        // vector
        str = tokenizer.nextToken();
        len += str.length() + 1;
        // Blob types carry one extra header field, matching the trailing "0" that buildHeader
        // writes for them.
        if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
          str = tokenizer.nextToken();
          len += str.length() + 1;
        }
        // from now on we have extracted all fields from blob header

        // the data of all cells, packed together
        cellsStr = raw.substring(len, len + (int)(cellLength * numOfCells));
        cellData = new StringBuilder(cellsStr.length());
        len += cellLength * numOfCells + 1;

        // alpha, memo and unicode cells are added to the cell data one by one below
        if (type != FieldType.ALPHA && type != FieldType.MEMO && type != FieldType.UNICODE) {
          // Non-text cell data is kept as read. Alpha, memo and unicode cells are appended one at
          // a time below because each may be re-decoded first.
          cellData.append(cellsStr);
        }

        nullFlagsStr = raw.substring(len, len + (int)numOfCells);
        len += numOfCells + 1;

        nullFlags = new StringBuilder(nullFlagsStr);

        // convert cells blobs to string versions
        for (idx = 0; idx < numOfCells; ++idx) {
          // There is one flag character per cell, and any non-zero character marks the cell null.
          boolean isNull = (nullFlagsStr.charAt(idx) != 0 ? true : false);

          if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {

            // load blob header
            tokenizer = new StringTokenizer(raw.substring(len), ",");
            // size and tokenized properties
            str = tokenizer.nextToken();

            // Each blob cell is its value length, then five comma-separated properties kept as the
            // cell prefix, then exactly blobTotalSize characters of value and a separator.
            long blobTotalSize = Integer.parseInt(str);
            len += str.length() + 1; // set position of blob start

            String blobStr = ""; // blob properties

            for (int i = 0; i < 5; i++) {
              str = tokenizer.nextToken();
              blobStr += str;
              len += str.length() + 1;
              if (i != 4)
                blobStr += ",";
            }
            // value
            str = raw.substring(len, len + (int)blobTotalSize);
            cells.add(new Cell(str, isNull, blobStr));

            len += blobTotalSize + 1;
          }
          else if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
            cells.add(new Cell(StringUtils.toHex(cellsStr.substring(idx * (int)cellLength, idx * (int)cellLength + (int)cellLength), 2), isNull));
          } else if (type == FieldType.ALPHA || type == FieldType.MEMO) {
            str = cellsStr.substring(idx * (int)cellLength, idx * (int)cellLength + (int)cellLength);
            if (this.charset != null && !retainedCharset) {
              try {
	            str = new String(str.getBytes(Xml.Encoding.ISO_8859_1.toString()), 0, str.getBytes(Xml.Encoding.ISO_8859_1.toString()).length,
	                this.charset.toString());
	          } catch (Exception e) {}
		    }
            cellData.append(str);
            cells.add(new Cell(str, isNull));
          } else if (type == FieldType.UNICODE) {
            str = cellsStr.substring(idx * (int)cellLength, idx * (int)cellLength + (int)cellLength);
			try
	        {
	          byte[] bytes = str.getBytes(Xml.Encoding.ISO_8859_1.toString());
	          // Each raw character holds one byte, so ISO-8859-1 turns the string back into bytes,
	          // which are decoded as UTF-16LE unless a multibyte charset is set. This is the
	          // reverse of toString, which writes each unicode character as its low byte and then
	          // its high byte.
	          str = new String(bytes, 0, bytes.length, this.charset != null ? this.charset : "UTF-16LE");
	        }
	        catch (Exception e) {}
	        cellData.append(str);
	        cells.add(new Cell(str, isNull));
          } else {    
            cells.add(new Cell(cellsStr.substring(idx * (int)cellLength, idx * (int)cellLength + (int)cellLength), isNull));
          }
        }
        
        // just in case cells are actually empty (i.e. vector defined, but no members)
        if (cellData.length() == 0)
          cellData = new StringBuilder(cellsStr.length());
        
        materialized = true;
      }
    } catch(Exception ex) {
    }
  }

  private String buildHeader() {
    String head = "";
    head += "mgbtMGVEC" + ","; // vector sign
    head += "5" + ",";
    head += "1" + ",";
    head += (char)type.getCode() + ","; // field type
    head += cellLength + ","; // length of cells in bytes
    String defVal = ""; //empty default
    if(defaultValue != null) {
      if(type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
        defVal = RecordFieldCodec.decodeHex(defaultValue);
      } else {
        defVal = defaultValue;
      }
    }
	// The default is right-padded with spaces to cellLength. spaces() adds nothing for a negative
	// count, so a longer value is written whole.
	defVal = defVal + spaces(cellLength - defVal.length());
    head += defVal + ","; // string default value of size of a cell
    head += (nullDefault ? "1" : "0") + ","; // nullDefault
    head += (editable ? "1" : "0") + ","; // editable
    head += cellLength + ","; // again size of cell
    head += cells.size() + ","; // number of cells
    // This flag and the extra "0" below must stay in step with what parseBlob skips for blob
    // types.
    head += ((type == FieldType.BLOB||type == FieldType.BLOB_VECTOR) ? "1" : "0") + ","; // contains blob flag
    if (type == FieldType.BLOB||type == FieldType.BLOB_VECTOR)
      head += "0" + ",";

    return head;
  }

  private String nullChars(long len) {
    StringBuilder cells = new StringBuilder();

    for (long i = 0; i < len; ++i)
      cells.append((char)0);

    return cells.toString();
  }
  
  private String spaces(long len) {
    StringBuilder cells = new StringBuilder();

    for (long i = 0; i < len; ++i)
      cells.append(' ');

    return cells.toString();
  }

  private String buildBlobSuffix() {
    StringBuilder data = new StringBuilder();

    for (int i = 0; i < cells.size(); ++i) {
      Cell cell = cells.get(i);
      String val;
      int blobSize;

      if (cell.value != null) {
        val = cell.value;
        blobSize = val.length();
      } else {
        val = "";
        blobSize = 0;
      }

      data.append(blobSize);
      data.append("," + cell.prefix + "," + val + ";");
    }

    data.append(","); // trailing separator

    return data.toString();
  }

  @Override
  public String toString() {
    String ret;

    if (materialized) {
      // These prefix fields come ahead of the vector sign and end with the content flag that
      // parseBlob reads back through BlobType.getContentType.
      ret = "0,0,\0,";
      ret += (char)type.getCode() + "," + flag + ";";
      ret += buildHeader();
      if(type == FieldType.UNICODE)
      {
    	char[] charsArray = new char[cellData.length()*2];
    	for (int i = 0; i < cellData.length(); ++i)
    	{
    	  // The low byte goes first, then the high byte. 'A' (0x0041) becomes the characters 0x41
    	  // and 0x00, so the packed data is twice cellData's length, matching the doubled
    	  // cellLength.
    	  charsArray[i*2] = (char) (cellData.charAt(i) % (0XFF+1));
    	  charsArray[(i*2)+1] = (char) (cellData.charAt(i) / (0XFF+1));
    	}
        ret = ret + new String(charsArray) + ","; // in blob data vector are packed together
      }
      else
      {
        ret = ret + cellData + ","; // in blob data vector are packed together
      }
      ret = ret + nullFlags + ",";

      if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
        ret = ret + buildBlobSuffix();

      ret = ret + "mgbt";
    } else
      ret = raw;

    return ret;
  }

  // retrieve type of the cells from the raw string
  public FieldType getType() throws Exception {
    return !materialized ? VectorType.getTypeOf(raw) : type;
  }

  // retrieve the size of the vector from the raw string
  public long getSize() {
    return (!materialized ? VectorType.sizeOf(raw) : cells.size());
  }
  
  // retrieve value of index or null if value is null/does not exist
  public String getValue(int index) {
    String ret = null;

    // indexes start from one
    if (index > 0) {
      parseBlob();
      // Indexes are 1-based. Past the last cell the default is returned, unless nullDefault is
      // set, in which case the result is null.
      if (index <= getSize()) {
        ret = cells.get(index - 1).value;
        // add the cell prefix
        if(type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
          ret = cells.get(index - 1).prefix + ";" + ret;
        
        // for boolean fields stored as chars
        if (FieldTypeChecks.isBooleanType(type)) {
          // Boolean cells hold one character: NUL reads as "0" and anything else as "1".
          ret = (ret.charAt(0) == (char)0) ? "0" : "1";
        }

        // if cell is null, return null
        ret = cells.get(index - 1).isNull ? null : ret;
      } else if (!nullDefault)
        ret = defaultValue;
    }

    return ret;
  }

  // same as getValue, but return all the values in an array
  public String[] getValues() {
    String[] ret = null;

    parseBlob();
    // An empty vector yields a one-element array holding the default, or null when nullDefault is
    // set.
    if (getSize() > 0) {
      ret = new String[(int)getSize()];
      for (int i = 0; i < getSize(); ++i) {
        String val = cells.get(i).value;

        // add the cell prefix
        if(type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
          val = cells.get(i).prefix + ";" + val;
        }
        
        // for boolean fields stored as chars
        if (FieldTypeChecks.isBooleanType(type)) {
          val = (val.charAt(0) == (char)0) ? "0" : "1";
        }
        
        // if cell is null, return null
        if (cells.get(i).isNull)
          val = null;
        ret[i] = val;
      }
    }
    else if (!nullDefault)
      ret = new String[] { defaultValue };

    return ret;
  }

  
  public boolean setValue(int index, String value, boolean isNull) {
    long cellLen;
    boolean ret = false;
  
    if (index > 0) {
      parseBlob();
      int i;

      // if the type is unicode, we have to work with half the size of the cell, since
      // each character will represent 2 bytes in the cell 
      cellLen = (type == FieldType.UNICODE) ? (cellLength / 2) : cellLength;
      
      // When nulls are not allowed (editable is false), a null request stores the default value
      // instead.
      if (isNull && !editable) {
        isNull = false;
        value = defaultValue;
      }
      
      if (index <= cells.size()) {
        Cell cell = cells.get(index - 1);

        if (!isNull) {
          if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
            try {
              // A blob value arrives as prefix, ';' and data. The prefix is kept without its ';',
              // which getValue adds back.
              int preLen = BlobType.getPrefixLength(value);

              cell.prefix = value.substring(0, preLen - 1);
              if(value.length() > preLen)
                cell.value = value.substring(preLen);  
              else
                cell.value = "";
              
            } catch (Exception e) {
              cell.value = ""; // empty blob
            }
          } else {
            if (FieldTypeChecks.isBooleanType(type)) {
              /* for boolean fields stored as chars */  
              cell.value = FieldFormatter.isOne(value) ? 1 + "" : (char)0 + "";
              value = cell.value;
            } else {
              cell.value = value;
            }
            if(type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
              value = RecordFieldCodec.decodeHex(value);
            }
            
            // This writes at offset (index - 1) * cellLen and stops at cellLen, so longer values
            // are cut. For index 3 and cellLen 5, the cell spans characters 10 to 14.
            for (i = 0; i < value.length() && i < cellLen; ++i)
              cellData.setCharAt((int)(index - 1) * (int)cellLen + i, value.charAt(i)); // replace default value
              
            // pad the rest of the cell
            for (i = value.length(); i < cellLen; ++i) {
              // Alpha and unicode cells are padded with spaces, and all other types with NUL.
              cellData.setCharAt((int)(index - 1) * (int)cellLen + i, (char)(type == FieldType.ALPHA || type == FieldType.UNICODE ? ' ' : '\0'));
            }
              
            // Text cells take their value back from cellData, so it carries the same truncation
            // and padding that will be serialized.
            if (type == FieldType.ALPHA || type == FieldType.UNICODE || type == FieldType.MEMO)
              cell.value = cellData.toString().substring((int)(index - 1) * (int)cellLen, ((int)(index - 1) * (int)cellLen) + (int)cellLen); // use
                                                               // the
                                                               // cells data as is
              
          }

          nullFlags.setCharAt(index - 1, (char)0);
          cell.isNull = false;
        } else {
          cell.value = null;
          if(type == FieldType.BLOB_VECTOR) {
            cell.prefix = BlobType.buildPrefix((char)1) + ";";
          }
          else {
            cell.prefix = BlobType.buildPrefix((char)0) + ";";
          }
          cell.isNull = true;

          nullFlags.setCharAt(index - 1, (char)1);

          // A null cell is zero-filled, so its slot in cellData keeps its width.
          for (i = 0; i < cellLen; ++i)
            cellData.setCharAt((int)(index - 1) * (int)cellLen + i, (char)0);
             
          nullFlags.setCharAt(index - 1, (char)1);
        }
          
        ret = true;
      } else {
        // fill the array to the required size with null or default value depending on the
        // nullDefault and continue as if it was already there
       
        // set the default value depending on the type 
        String _defaultValue =  ((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) ? BlobType.buildPrefix(type == FieldType.BLOB_VECTOR ? (char)1 : (char)0) + ";" : (nullDefault ? null : defaultValue));
        if ((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) && !nullDefault){
          _defaultValue = _defaultValue + defaultValue;
        }
            
        if (_defaultValue != null && FieldTypeChecks.isBooleanType(type)) {
          _defaultValue = FieldFormatter.isOne(_defaultValue) ? (char)1 + "" : (char)0 + "";
        }
          
        boolean numeric = true;
        String initDefValue = _defaultValue; // default value for cells filling
	  
        // This grows the vector to index cells, each holding the default (or NULs when nullDefault
        // is set). The recursive call below then writes the requested value into the cell that now
        // exists.
        while (cells.size() < index) {
          if (type != FieldType.BLOB && type != FieldType.BLOB_VECTOR) {
            cells.add(new Cell(_defaultValue, nullDefault));

            if (_defaultValue != null) {
              // The hex default is decoded only once and reused for every new cell.
              if((type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME ) && numeric) {
                numeric = false;
                initDefValue = RecordFieldCodec.decodeHex(_defaultValue);
              }
              
              cellData.append(initDefValue);
              
              // pad the rest of the cell
              for (i = initDefValue.length(); i < cellLen; ++i)
              {
                char initChar = (char)(type == FieldType.ALPHA || type == FieldType.UNICODE ? ' ' : '\0');
                cellData.append(initChar);
              	}
            }
            else {
              cellData.append(nullChars(cellLen));
            }
          } else {
            cells.add(new Cell(_defaultValue.substring(7), nullDefault, _defaultValue.substring(0, 7)));

            // Blob cells keep their data in the cell itself, and cellData only gets a fixed run of
            // NULs per cell.
            cellData.append(nullChars(28));
          }

          // Inserting at the last position appends, keeping one flag per cell.
          nullFlags.insert(cells.size() - 1, (nullDefault ? (char)1 : (char)0));
        }
        
        // Recursion ends at once, since cells.size() now reaches index.
        ret = setValue(index, value, isNull);
      }
    }
    
    return ret;
  }

  public void adjustToFit(FieldBase field) throws Exception {
    if (field.getType() != FieldType.BLOB_VECTOR) throw new Exception("in  VectorType.adjustToFit " + field.getLabel() +  " is not of type vector");

    boolean isBaseMultiByte = false;
	FieldType curType = getType();
    FieldType newType = field.getVecCellsAttr();

    if (!FieldTypeChecks.areTypesCompatible(curType, newType))
      throw new Exception("in VectorType.adjustToFit vector basic types does not agree");

    parseBlob();  
    // Only character data is resized. Other compatible types keep their cells and just take the
    // new attributes below.
    if (FieldTypeChecks.isCharacterType(curType) && FieldTypeChecks.isCharacterType(newType)) {
      int i;
      // The current length is halved for unicode because cellLength is stored doubled, while the
      // field's size is already in characters.
      int curCellLen = (int)((type == FieldType.UNICODE) ? (cellLength / 2) : cellLength);
      int newCellLen = field.getVecCellsSize();
           
      if (TextWidth.isMultiByte() && FieldTypeChecks.isTextType(newType))
          isBaseMultiByte = true;
              
      if (curCellLen != newCellLen) {
        StringBuilder data = new StringBuilder();
        for (i = 0; i < getSize(); ++i) {
          Cell cell = cells.get(i);
          if (!cell.isNull) {
            // Longer values are cut to the new length (by display width in multibyte text mode),
            // and shorter ones are padded with spaces. With a new length of 3, "abcde" becomes
            // "abc" and "a" becomes "a  ".
            if (curCellLen > newCellLen) {
              if (isBaseMultiByte)
				cell.value = TextWidth.leftByWidth(cell.value, newCellLen);
			  else
                cell.value = cell.value.substring(0, newCellLen);
              data.append(cell.value);
            } else { // if < new size we add spaces
              StringBuilder tmp = new StringBuilder();
              int len;

              tmp.append(cell.value);
              if (isBaseMultiByte)
				len = TextWidth.displayWidth(cell.value);
			  else
			    len = cell.value.length();
                
              while(len < newCellLen) {
                tmp.append(' ');
                len++;
              }

              data.append(tmp.toString());
              cell.value = tmp.toString();
            }
          } else { // null cells count as valid members of vector
            // Null cells become newCellLen NULs, so the packed data keeps one full-width slot per
            // cell.
            StringBuilder tmp = new StringBuilder();
            // gen new nulls to accomodate for the new type
            for (int k = 0; k < newCellLen; ++k)
              tmp.append((char)0);

            data.append(tmp.toString());
            cell.value = tmp.toString();
          }
        }

        cellData = data; // save new data to make up for the changes in cell size
      }
    }

    // take the new field's attributes in any case
    int newCellLen = field.getVecCellsSize();
    // Attributes are replaced even when no resize happened, and raw is rebuilt from them.
    type = field.getVecCellsAttr();
    cellLength = (type == FieldType.UNICODE ? newCellLen * 2 : newCellLen); // if type is unicode, store twice
    // the calculated cell length
    defaultValue = field.getRawValue();
    nullDefault = field.isUseDisplayValue();
    editable = field.isNullAllowed();
    raw = toString();
  }

  public static boolean isValidFormat(String b64data) {
    boolean ret;
    String blob_format;

    blob_format = "mgbtMGVEC";

    try {
      int prefixLen = BlobType.getPrefixLength(b64data);

      // This is a case-insensitive match of the vector sign right after the prefix. Any exception
      // gives false.
      ret = b64data.regionMatches(true, prefixLen, blob_format, 0, blob_format.length());
    } catch (Exception e) {
      e.printStackTrace();
      ret = false;
    }

    return ret;
  }

  public static FieldType getTypeOf(String vectorStr) throws Exception {
    FieldType type;

    try {
      if (isValidFormat(vectorStr)) {
        int entryLen = BlobType.getPrefixLength(vectorStr);
        StringTokenizer tokenizer = new StringTokenizer(vectorStr.substring(entryLen), ",");
        tokenizer.nextToken();
        tokenizer.nextToken();
        tokenizer.nextToken();
        // The cell type is the fourth field: the sign, two small fields, then the type code.
        type = FieldType.fromCode(tokenizer.nextToken().charAt(0)); // field type
      } else {
        throw new Exception("in static getCellsAttr the blob is in the wrong format");
      }

    } catch (Exception e) {
      throw new Exception("in static getCellsAttr the blob is in the wrong format");
    }

    return type;
  }

  public static long sizeOf(String vecStr) {
    long ret;

    try {
      try {
        if (isValidFormat(vecStr)) {
          int entryLen = BlobType.getPrefixLength(vecStr), pos;
          String v = vecStr.substring(entryLen);
          String[] parts = StringUtils.splitLiteral(v, ",");

          pos = entryLen + parts[0].length() + 1;
          pos += parts[1].length() + 1;
          pos += parts[2].length() + 1;
          pos += parts[3].length() + 1;
          pos += parts[4].length() + 1; // adjust for parts[4] length
          // parts[4] is the cell length, which is also the width of the default value. Skipping
          // that many characters steps over the default even when it contains commas. The fourth
          // field after it (null default, editable, cell length, count) is the number of cells.
          pos += Integer.parseInt(parts[4]) + 1; // adjust for the default value
          parts = StringUtils.splitLiteral(vecStr.substring(pos), ",");
          ret = Long.parseLong(parts[3]);
        } else {
          throw new Exception("in static getVecSize the blob is in the wrong format");
        }

      } catch (Exception e) {
        throw new Exception("in static getVecSize the blob is in the wrong format");
      }
    } catch (Throwable t) {
      // This rethrows the checked exception without declaring it, so callers get the exception
      // built above unchanged.
      throw sneakyThrow(t);
    }

    return ret;
  }

  // make sure alpha and memo cells are properly padded to the cell size
  public static String normalizeCells(String data) {
    // Only alpha and memo vectors are rewritten. The default and each cell are fitted to the cell
    // size by width, and the rest is copied as is. Any exception returns the input unchanged.
    String ret = data;

    try {
      if (isValidFormat(ret)) {
        int pos = BlobType.getPrefixLength(data), numOfCells, i;
        StringBuffer b = new StringBuffer();

        b.append(data.substring(0, pos));

        StringTokenizer tokenizer = new StringTokenizer(data.substring(pos), ",");
        String part = tokenizer.nextToken();
        b.append(part + ",");
        pos += part.length() + 1;

        part = tokenizer.nextToken();
        b.append(part + ",");

        pos += part.length() + 1;
        part = tokenizer.nextToken();
        b.append(part + ",");

        pos += part.length() + 1;
        part = tokenizer.nextToken();
        b.append(part + ",");

        if (part.charAt(0) == FieldType.ALPHA.getCode() || part.charAt(0) == FieldType.MEMO.getCode()) {
          int cellSize;

          pos += part.length() + 1; // skip primitive type
          part = tokenizer.nextToken();
          cellSize = Integer.parseInt(part);
          b.append(part + ","); // cell size

          pos += part.length() + 1; // skip vector cell size
          part = data.substring(pos, pos + cellSize);
          b.append(TextWidth.leftByWidth(part, cellSize) + ",");

          pos += cellSize + 1; // skip default value

          tokenizer = new StringTokenizer(data.substring(pos), ",");

          part = tokenizer.nextToken();
          b.append(part + ",");
          pos += part.length() + 1; // skip null default

          part = tokenizer.nextToken();
          b.append(part + ",");

          pos += part.length() + 1; // skip editable
          part = tokenizer.nextToken();
          b.append(part + ",");

          pos += part.length() + 1; // skip size of cell
          part = tokenizer.nextToken();
          numOfCells = Integer.parseInt(part);
          b.append(part + ",");              // number of cells

          pos += part.length() + 1; // skip cells number
          part = tokenizer.nextToken(); //skip blobs flag
          b.append(part + ",");

          pos += part.length() + 1;

          for (i = 0; i < numOfCells; ++i) {
            // read cells data and fit it to the cell size
            String chunk = data.substring(pos, pos + cellSize);

            chunk = TextWidth.leftByWidth(chunk, cellSize);
            b.append(chunk);
            // Cells have no separators, so the position moves by exactly one cell size.
            pos += cellSize;
          }

          b.append(data.substring(pos)); // add remainings - nullFlags and so on

          ret = b.toString();
        } else
          ret = data;

      } else
        ret = data;
    } catch (Exception e) {
    } // keep the data as is

    return ret;
  }

  
  protected boolean hasMgbtHeader (String raw)
  {
    boolean ret = false;
    
    try
    {
      int preLen = BlobType.getPrefixLength(raw);
      // Only the four characters right after the prefix are compared, case-sensitively. Any
      // exception gives false.
      String header = raw.substring(preLen, preLen + 4);
      if (header.compareTo("mgbt") == 0)
        ret = true;				
    } catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the given Throwable is thrown as is. The return type
    // only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
