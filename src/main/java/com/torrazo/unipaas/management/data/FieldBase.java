/*
 * Holds the metadata of one data-view field, read from a field header tag: its type, size, vector
 * cell type, null handling and default value, plus the value the field starts with.
 * loadFieldHeader reads the next element from the client data store and passes name/value token
 * pairs to parseAttributes. That method hands each pair to applyAttribute and then calls
 * finishInit, which sizes the buffer once both type and size are known. getRawValue,
 * getValueString and getTypedValue then choose, in this order, the null display value when it is
 * enabled, the stored default, or the per-type default from defaultValueFor.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.FieldFormatter;

import java.util.ArrayList;

public class FieldBase {
  protected int    fieldIndex;

  private MagicConstants.FieldType             storage;
  protected int    size;
  /**
   * initBuffer allocates this and fills it with blanks only for ALPHA, UNICODE and MEMO. For other
   * types it leaves the buffer as it is and records only a length.
   */
  protected char[] buffer;
  private FieldType type;                         // field type
  private String   defaultValue;
  private FieldType vecCellsAttr;                 // vector cell type (if this field a vector)
  private String   varName;
  protected String name;
  private int      vecCellsSize;                  // vector size (if this field a vector)
  /**
   * Content type stamped on the BLOB cell default of a vector in getRawValue. The CellContentType
   * attribute replaces it.
   */
  protected char   cellContentType  = BlobType.TYPE_ISO_8859_1;
  /**
   * Content type stamped on a plain BLOB field's typed default and used to encode a BLOB
   * defaultvalue. The ContentType attribute replaces it.
   */
  private char contentType       = BlobType.TYPE_ISO_8859_1;
  private boolean  useDisplayValue;
  private String   nullDisplay;
  /**
   * displayValue holds the nullvalue attribute after decoding. It takes the place of the default
   * only while useDisplayValue, set from nulldefault, is on.
   */
  private String   displayValue; private String   displayName; private boolean  partOfDataview = true;
  private boolean dbModifiable   = true;          // updatable in the db?
  protected boolean nullAllowed     = true;

  public final boolean isNullAllowed() {
    return nullAllowed;
  }

  /**
   * Shared by every field. defaultValueFor returns it as is for DATE, so a DATE default is
   * whatever this holds at call time.
   */
  protected static String defaultDate; 

  public final String getDefaultValue() {
    return defaultValue;
  }

  private void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Set from the nullallowed attribute. When it is true and no nulldisplay was parsed, finishInit
   * gives nullDisplay an empty string.
   */
  private boolean  emptyAllowed;

  public final boolean isEmptyAllowed() {
    return emptyAllowed;
  }

  public void setEmptyAllowed(boolean isEmptyAllowed) {
    this.emptyAllowed = isEmptyAllowed;
  }

  public final boolean isUseDisplayValue() {
    return useDisplayValue;
  }

  private void setUseDisplayValue(boolean useDisplayValue) {
    this.useDisplayValue = useDisplayValue;
  }

  protected final String getDisplayValue() {
    return displayValue;
  }

  protected final void setDisplayValue(String displayValue) {
    this.displayValue = displayValue;
  }

  public final String getNullDisplay() {
    return nullDisplay;
  }

  protected final void setNullDisplay(String nullDisplay) {
    this.nullDisplay = nullDisplay;
  }

  public final boolean isDbModifiable() {
    return dbModifiable;
  }

  private void setDbModifiable(boolean dbModifiable) {
    this.dbModifiable = dbModifiable;
  }

  /**
   * displayName starts empty, so getDisplayName returns "" until a var_disp_name attribute is
   * parsed.
   */
  public FieldBase(int fieldIndex) {
    this.fieldIndex = fieldIndex;
    displayName = "";
  }

  public final String getVarName() {
    return varName;
  }

  private void setVarName(String varName) {
    this.varName = varName;
  }

  protected final int getVecCellsSize() {
    return this.vecCellsSize;
  }

  private void setVecCellsSize(int vecCellsSize) {
    this.vecCellsSize = vecCellsSize;
  }

  protected final FieldType getVecCellsAttr() {
    return vecCellsAttr;
  }

  private void setVecCellsAttr(FieldType vecCellsAttr) {
    this.vecCellsAttr = vecCellsAttr;

  }

  public final FieldType getType() {
    return type;
  }

  private void setType(FieldType type) {
    this.type = type;

  }

  public MagicConstants.FieldType getStorage() {
    return storage;
  }

  public String getDisplayName() {
    return displayName;
  }

  public final boolean isPartOfDataview() {
    return partOfDataview;
  }

  public final int getFieldIndex() {
    return fieldIndex;
  }

  public final FieldType getFieldType() {
    return getType();
  }

  /**
   * Gives the starting value for each type. Types without a case, such as MEMO, get null, and DATE
   * gets the shared defaultDate.
   */
  public static String defaultValueFor(FieldType fieldType) {
    String value = null;
    switch (fieldType) {
    case ALPHA:
    case UNICODE:
    value = "";
      break;
    case BLOB:
    case BLOB_VECTOR:
    value = BlobType.buildPrefix((char)0) + ";";
      break;
    case DOTNET:
    value = BlobType.buildLengthPrefix(0);
      break;
    case BOOLEAN:
    value = "0";
      break;
    case NUMERIC:
    case TIME:
    value = "FF00000000000000000000000000000000000000";
      break;
    case DATE:
    value = defaultDate;
      break;
    default:
      break;
    }
    return value;    
  }

  /**
   * Scalar fields use the parsed display value when nulldefault is on, otherwise the stored
   * default, otherwise getTypedValue. For example, a NUMERIC field with nulldefault off and no
   * defaultvalue yields defaultValueFor(NUMERIC). A BLOB_VECTOR always goes to getTypedValue.
   */
  public final String getValueString() {
    String value;
    if ( getFieldType() != FieldType.BLOB_VECTOR ) {
      if (useDisplayValue && displayValue != null) {
        value = displayValue;
      } else if (defaultValue != null) {
        value = defaultValue;
      } else {
        value = getTypedValue();
      }
    } else {
      value = getTypedValue();
    }
    return value;
  }

  /**
   * Returns the raw (BlobType) representation of the default value.
   */
  public final String getRawValue() {
    // Unlike getValueString, a vector here falls back to the default of a single cell, not the
    // whole vector. For example, a vector of BLOB cells yields the BLOB default with
    // cellContentType applied. Scalar fields just delegate to getValueString.
    String value;
    if (getFieldType() == FieldType.BLOB_VECTOR) {
      if (useDisplayValue && displayValue != null) {
        value = getDisplayValue();
      } else if (defaultValue != null) {
        value = defaultValue;
      } else {
        value = defaultValueFor(getVecCellsAttr());
        
        // Only BLOB cells carry a content type. If stamping fails, the stack trace is printed and
        // the unstamped default is kept.
        if (getVecCellsAttr() == FieldType.BLOB)
          try {
            value = BlobType.setContentType(value, cellContentType);
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    } else {
      value = getValueString();
    }
    return value;
  }

  /**
   * Ignores display and stored defaults. A BLOB gets contentType stamped on its per-type default,
   * and a BLOB_VECTOR drops that default in favor of the text of a VectorType built over this
   * field.
   */
  public final String getTypedValue() {
    String value = defaultValueFor(getType());
    
    if (getType() == FieldType.BLOB) {
      try {
        value = BlobType.setContentType(value, contentType);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (getType() == FieldType.BLOB_VECTOR) {
      VectorType vec = (new VectorType(this));
      value = vec.toString();
    }    
    return value;
  }

  public final char getContentType() {
    return contentType;
  }

  public final boolean hasNullDisplay() {
    return this.nullDisplay != null;
  }

  public final int getSize() {
    return size;
  }

  /**
   * getEffectiveSize
   * 
   * @return vec cell size if the item is a vector, else the size.
   */
  protected final int getEffectiveSize() {
    return (getType() == FieldType.BLOB_VECTOR) ? getVecCellsSize() : size;
  }

  /**
   * initBuffer
   * 
   * @param type
   *          - usually field type, but could be the vec cell type.
   * @param forCell
   *          - if true init the size for a vector cell.
   */
  protected final void initBuffer(FieldType type, boolean forCell) {
    // bufSize starts at the parsed size, so types with no case below keep it. For example, BOOLEAN
    // gives 1 for the field and 4 for a vector cell, while NUMERIC, TIME and DATE take twice the
    // environment's maximum numeric length.
    int bufSize = this.size;

    switch (type) {
    case ALPHA:
    case UNICODE:
    case MEMO:
      if (forCell) {
        bufSize = getVecCellsSize();
        buffer = new char[getVecCellsSize()];
      } else
        buffer = new char[this.size];
      for (int i = 0; i < buffer.length; i++)
        buffer[i] = ' ';
      break;
    case DOTNET:
    case BLOB:
      bufSize = forCell ? 28 : Integer.MAX_VALUE;
      break;
    case BLOB_VECTOR:
      if (forCell) {
        bufSize = 28;
      } else {
        bufSize = Integer.MAX_VALUE;
        // A vector first sizes its cells through a recursive call with the cell type, which writes
        // vecCellsSize and, for text cells, the buffer. After that it takes an unbounded size for
        // itself.
        initBuffer(getVecCellsAttr(), true); // init cells buffer
      }
      break;
    case NUMERIC:
    case TIME:
    case DATE:
      bufSize = ClientManager.getEnvSettings().getMaxNumericLength() * 2;
      break;
    case BOOLEAN:
      bufSize = forCell ? 4 : 1;
      break;
    default:
      // do nothing
    }
    // Results for a cell go to vecCellsSize and all others go to size, so the recursive cell call
    // never overwrites the field's own size.
    if (forCell)
      setVecCellsSize(bufSize);
    else
      this.size = bufSize;
  }

  /**
   * return the type of a single element, if the field is a vector, use the
   * vector type.
   * 
   * @return FieldType
   */
  public final FieldType getEffectiveType() {
    return (getType() == FieldType.BLOB_VECTOR) ? getVecCellsAttr() : getType();
  }

  protected final char getCellContentType() {
    return cellContentType;
  }
  
  /**
   * Returns the same value as getDisplayValue, which is the parsed nullvalue attribute.
   */
  public final String getNullValue() {
    return getDisplayValue();
  }

  /**
   * @return the useDisplayValue
   */
  public final boolean hasUseDisplayValue() {
    return isUseDisplayValue();
  }

  public final String getTranslatedNullDisplay() {
    return ClientEventHub.convertString(nullDisplay);
  }

  public String getName() {
    return name;
  }

  /*
   * FUNCTION: applyAttribute
   * This function gets attribute and value and apply their values on the FieldBase properties.
   * 
   * @PARAM: attribute [IN] - Attribute name
   * @PARAM: value [IN] - Value of the attribute
   * @PARAM: viewTag [IN] - The name of the tag that includes this attribute (if have any)
   * @PARAM: attrIndex [IN] - If this attribute is a part of a string list (STRLST) will be its index in the StrLst array.
   * @RETURN: boolean [OUT] - Return a boolean indication if this function set the property or not
   */
  protected boolean applyAttribute(String attribute, String value, String viewTag, Integer attrIndex)
  {
    // Returns false only for attribute names it does not recognize.
    boolean res = true;
    
    if (attribute.equals("type"))
    {
      if (FieldType.fromCode(value.charAt(0)).equals(FieldType.DOTNET)) {
        FieldType dotNetFieldType = FieldType.BLOB;
      }

      // The type comes from the code in the first character. It has to be parsed before nullvalue
      // and defaultvalue, because those branches test the type that is already set.
      setType(FieldType.fromCode(value.charAt(0)));
    }
    else if (attribute.equals("size"))
    {
      // A size of zero or less is only logged, so later sizing and padding use it as given.
      size = XmlCursor.parseInteger(value);
      
      if( size<= 0 )
        ClientEventHub.logDebug("in Field.initElements(): size must be greater than zero");
    }  
    else if (attribute.equals("var_name") )
      setVarName( XmlCursor.unescape(value) );
    else if (attribute.equals("var_disp_name") )
      displayName = XmlCursor.unescape(value);
    else if (attribute.equals("vecCellsSize") )
      setVecCellsSize(Integer.parseInt(value));
    else if (attribute.equals("vec_cells_attr") )
      setVecCellsAttr(FieldType.fromCode(value.charAt(0)));
    // if CellContentType has not found - default cell content type will be used
    else if ( attribute.equals("CellContentType") )
      cellContentType = value.charAt(0);
    else if (attribute.equals("nullvalue")) {
      // NUMERIC, DATE and TIME null values are taken as escaped text when the debug level is above
      // 1 and are Base64-decoded otherwise. If decoding fails, the stack trace is printed and
      // displayValue stays unchanged.
      if ( getType() == FieldType.NUMERIC || getType() == FieldType.DATE || getType() == FieldType.TIME ) {
        if ( ClientManager.getEnvSettings().getDebugLevel() > 1 )
          setDisplayValue( XmlCursor.unescape(value));
        else {
          try {
            setDisplayValue( Base64Codec.decode( value ));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else 
        setDisplayValue( XmlCursor.unescape(value));
    }
    else if (attribute.equals("nulldisplay") )
      setNullDisplay( XmlCursor.unescape( value));
    else if (attribute.equals("nulldefault") )
      setUseDisplayValue( FieldFormatter.isOne( value ));
    else if (attribute.equals("db_modifiable") )
      setDbModifiable( FieldFormatter.isOne( value ));
    else if( attribute.equals("defaultvalue") )
    {
      defaultValue = value;
      // ALPHA and UNICODE defaults are unescaped and then padded on the right to size. This relies
      // on size having been parsed earlier, and on getValueString returning the new default, which
      // it does unless nulldefault is on and a display value exists. For example, with size 5,
      // "ab" becomes 5 characters long.
      if (type == FieldType.ALPHA || type == FieldType.UNICODE)
      {
        setDefaultValue( XmlCursor.unescape(value));
        setDefaultValue( StringUtils.padRight(getValueString(), size) );
      }
      else if( (getType() == FieldType.BLOB || (getType() == FieldType.BOOLEAN)) )
      {
        // An empty BOOLEAN default becomes null, so getValueString falls through to the typed
        // default. A BLOB default is re-encoded with the current contentType.
        if( (getValueString().length() == 0) && (getType() != FieldType.BLOB && getType() != FieldType.BLOB_VECTOR))
          setDefaultValue(null);
        else if (getType() == FieldType.BLOB)
          {
          setDefaultValue(BlobType.encodeBlob(getValueString(), contentType));
          }
      }
      else if( ((getType() == FieldType.BLOB_VECTOR) && 
          (getVecCellsAttr() == FieldType.NUMERIC || getVecCellsAttr() == FieldType.DATE || getVecCellsAttr() == FieldType.TIME)) 
          || getType() == FieldType.NUMERIC || getType() == FieldType.DATE || getType() == FieldType.TIME)
      {
        // Numeric-like defaults, whether scalar or vector cells, are Base64-decoded only when the
        // debug level is below 1. Otherwise the text stored on entry to this branch stays.
        try {
          if ( ClientManager.getEnvSettings().getDebugLevel() < 1 )
            setDefaultValue( Base64Codec.decode( value ));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    else if (attribute.equals("nullallowed") )
    	setEmptyAllowed(FieldFormatter.isOne( value ));
    else if( attribute.equals("ContentType"))
      contentType = value.charAt(0);
    else if (attribute.equals("partOfDataview") )
      partOfDataview = FieldFormatter.isOne(value);
    else if (attribute.equals("storage"))
      storage = MagicConstants.FieldType.fromCode(Integer.parseInt(value));
    else
      res = false;

    return res;
  }  

  /**
   *
   * Read Field Header (fldh) info
   */
  public final void loadFieldHeader()
  {
    // set display value
    String nextTag = ClientManager.getDataStore().readElement();
    // Drops everything up to and including the fldh tag name, leaving the attribute text. That
    // text is then split on the quote character.
    nextTag = nextTag.substring(nextTag.indexOf("fldh") + "fldh".length()); 
    parseAttributes(XmlCursor.splitTokens(nextTag, "\""));  
  }

  /*
   * FUNCTION: parseAttributes
   * This function parses the attribute name/value pairs and applies their values on the FieldBase's properties.
   */
  public void parseAttributes(ArrayList<String> attributesArr)
  {
    int idx=0;
    
    // Consumes tokens in pairs, with the name at cnt and the value at cnt+1, so the list must have
    // an even length or get throws.
    for (int cnt=0; cnt<attributesArr.size(); cnt+=2)
    {
      String curAttrName = attributesArr.get(cnt);
      String curAttrVal = attributesArr.get(cnt+1);
      Integer attrIndex = idx;
      applyAttribute(curAttrName, curAttrVal, null, attrIndex);
      idx = attrIndex;
    }

    // Runs only after every attribute has been applied, because initBuffer needs both type and
    // size.
    finishInit();
  }

  public void finishInit()
  {
    // now we have both size and type, so we can init buffer

    initBuffer(type, false);
    if (emptyAllowed && nullDisplay == null) {
      nullDisplay = "";
    }
  }

  public final String getVarNameOrEmpty() {
    // Never returns null, which lets callers compare names with equals directly.
    return getVarName() != null ? getVarName() : "";
  }

  public String getLabel() {
    return getVarNameOrEmpty();
  }
  
  /**
   * Returns an empty string for the text, boolean and numeric-like types, and null for every other
   * type, including the BLOB types.
   */
  public static String emptyValueFor(FieldType fieldType) {
    String value = null;
    switch (fieldType) {
    case ALPHA:
    case UNICODE:
    case BOOLEAN:
      value = "";
      break;
    case NUMERIC:
    case TIME:
    case DATE:
      value = ""; 
      break;
    default:
      break;
    }
    return value;    
  }
}
