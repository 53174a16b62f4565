package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.ClientEventHub;

import java.util.ArrayList;

public class ValidationDetails {
  private String label, list, text;
  private ControlProperty parent;
  private StringBuilder numericBuffer, maskBuffer;
  private boolean valid;
  private boolean modified; 
  private ArrayList<String> items; 
  private ArrayList<String> pairs;
  private   FieldValidator cloner = new FieldValidator();
  private   Picture descriptor;
  /**
   * instantiate description for data contact type
   * 
   *          situations for parameters:<br>
   *          1) numeric without mask: exact length of output and buffer<br>
   *          2) numeric with alpha mask: length of output (variable number of character position)<br>
   *          3) not numeric: empty string
   * @param label
   * @param text
   *          current value of data control
   * @param list
   * @param picture
   *          picture of the data
   * @param parent
   *          parent control property
   */
  public ValidationDetails(String label, String text, String list, Picture picture, ControlProperty parent) {
    this();
    descriptor = picture;
    this.label = label;
    this.text = text;
    this.list = list;
    this.parent = parent;
    switch (descriptor.getType()) {
      case ALPHA:
      case UNICODE:
      case BLOB:
      case BLOB_VECTOR:
      case DATE:
      case TIME:
        break;
      case BOOLEAN: {
        // default list for a boolean
        if (null == this.list)
          this.list = "True,False";
        break;
      }
      case NUMERIC: {
        numericBuffer = new StringBuilder(descriptor.getOutputLength());
        maskBuffer = new StringBuilder(descriptor.getOutputLength());
        buildMask();
        break;
      }
      default: {
          ClientEventHub.logDebug("ValidationDetails.ValidationDetails: There is no type " + descriptor.getType());
          break;
      }

    }


    if (null != this.list)
      parseList();
  }

  /**
   * instantiate descriptor for display control (are all not editable)<br>
   * 
   * @param list
   *          of items or pairs
   */
  public ValidationDetails(String list) {
    this();
    this.list = list;
    if (null != this.list)
      parseList();
  }

  /**
   * Copy constructor
   * 
   * @param other
   */
  public ValidationDetails(ValidationDetails other) {
    this();
    label = other.getLabel();
    text = other.text;
    list = other.getList();
    parent = other.getParent();
    valid = false; // reset to be invalid
    
    if (other.numericBuffer != null)
      numericBuffer  = new  StringBuilder(other.numericBuffer.toString());
    maskBuffer = other.maskBuffer != null ? new  StringBuilder(other.maskBuffer.toString()) : null;
    items = other.getItems() != null ? other.copyItems() : null;
    pairs = other.getPairs() != null ? other.copyPairs() : null;
    descriptor = other.getDescriptor();
    modified = other.isModified();
  }

  private ValidationDetails() {
    super();
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * construct numeric mask
   */
  private void buildMask() {
    boolean inDecimal = false;
    boolean first = true;
    String descriptorBuffer = descriptor.getBuffer();
    int fdecimalDigits = descriptor.getFractionDigits();
    int idecimalDigits = descriptor.getIntegerDigits();
    boolean hasDecimalChar = descriptor.getHasDecimal();
    boolean noIntegerDigit = descriptor.getLeadingDecimal();
    boolean isOptional = descriptor.getBlankIfZero();
    for (int index = 0; index < descriptor.getOutputLength(); ++index) {
      int ch = descriptorBuffer.charAt(index);
      switch (ch) {
        case '\u0004': {
          // digit place holder
          if (first) {
            first = false;
            if (isOptional) {
              appendChars('-', '0');
            }
            if (noIntegerDigit) {
              appendChars('.', '1');
              inDecimal = true;
            } else if (idecimalDigits > 0) {
              --idecimalDigits;
              appendChars('#', '0');
            }
          } else {
            if (hasDecimalChar) {
              if (idecimalDigits > 0) {
                --idecimalDigits;
                appendChars('#', '0');
              } else if (idecimalDigits == 0 && !inDecimal) {
                appendChars('.', '1');
                inDecimal = true;
              } else {
                if (fdecimalDigits > 0) {
                  --fdecimalDigits;
                  appendChars('#', '0');
                }
              }
            } else {
              if (idecimalDigits > 0) {
                --idecimalDigits;
                appendChars('#', '0');
              }
            }
          }
          break;
        }
        default: {
          appendChars((char)ch, '1');
          break;
        }
      }
    }
  }

  /**
   * parse list and create arrays
   */
  private void parseList() {
    list = StringUtils.escapeSpecialChars(list, '\u0002'); // work with modified string

    int commaPos = 0;
    int startPos = 0;
    while ((commaPos = indexOfUnescaped(commaPos, ",", list)) != -1) {
      if (startPos >= list.length())
        break;
      String item = list.substring(startPos, commaPos);
      addItem(item);
      startPos = commaPos + 1;
      commaPos = startPos;
    }
    // add last item
    if (startPos < list.length()) {
      addItem(list.substring(startPos));
    }
    if (items!=null) 
    	StringUtils.escapeList(items, '\u0003');
    if (pairs!=null) 
    	StringUtils.escapeList(pairs, '\u0003');
  }

  /**
   * add item. check for pair (notation item-item). add item to push array 
   * @param item
   */
	private void addItem(String item) {
		String strItem = StringHelper.trimLeading(item, (Character[])null);
		int n = indexOfUnescaped(0, "-", strItem);

		if (n == -1) {
			// single item (not pair of values): remove unescaped \\ characters
			int i = 0;
			while (i < strItem.length()) {
				if ((n = indexOfUnescaped(i, "\\", strItem)) == -1) {
					break;
				}
				strItem = strItem.substring(0, n) + strItem.substring(n + 1);
				i = n + 2;

			}

			if (items == null) {
				items = new ArrayList<String>();
			}

			items.add(strItem);
		} else {
			// pair of values
			for (int i = 0; i < 2; i++) {
				String itemM = null;
				if (i == 0) {
					itemM = strItem.substring(0, n); 	
				} else {
					int j=n+1;
					while ( j<strItem.length() && strItem.charAt(j)
									== ' ') {
						j++;
					}
					itemM = strItem.substring(j);
				}

				itemM = removeAllOccurrences("\\" , itemM);
				if (pairs == null) {
					pairs = new ArrayList<String>();
				}
				pairs.add(itemM);
			}
		}
			
	}
	
	/**
	 * Removes all occurences of string to remove in the strToModify string
	 * @param strToRemove
	 * @param strToModify
	 * @return
	 */
	private String removeAllOccurrences(String strToRemove, String strToModify){
		int i=0;
		String modifiedStr = strToModify;
		while ( (i = modifiedStr.indexOf(strToRemove,  i))  != -1) {
			modifiedStr = modifiedStr.substring(0, i) + modifiedStr.substring(i + strToRemove.length());     
		}
		return modifiedStr;
	}

  /**
   * find position of string which isn't escaped string.
   * 
   * @param pos
   *          - initial position
   * @param str
   *          -string to find
   * @param itemStr
   *          -search string
   * @return position of first string occurrence (return -1 if string don't exist)
   */
   private int indexOfUnescaped(int pos, String str, String itemStr) {
    int n = 0;
    n = itemStr.indexOf(str, pos);
    while (n < itemStr.length() &&
            n > 0 &&
            itemStr.charAt(n - 1) == '\\') { // it is escaped, search next position
      ++n;
      n = itemStr.indexOf(str, n);
    }
    return n;
  }

	/**
	 * append two chars to buffers. one char to numericBuffer, second to maskBuffer
	 * 
	 * @param numericChar
	 * @param maskChar
	 */
	private void appendChars(char numericChar, char maskChar) {
		maskBuffer.append(maskChar);
		numericBuffer.append(numericChar);
	}

  /**
   * 
   * @param Text
   */
  public void setText(String Text) { text = Text; }

  /**
   * 
   * @param Label
   */
  public void setLabel(String Label) {
     label = Label;
  }

  /**
   * 
   * @param value
   */
  protected void setValid(boolean value) {
    valid = value;
  }

  /**
   * 
   * @param modified
   */
  protected void setModified(boolean modified) {
    this.modified = modified;
  }


  /**
   * @return the text
   */
  public String getText() {
    int lastEditable = descriptor.findLastEditable();
	  if (text.length()>lastEditable && (lastEditable>0 || StringUtils.trimTrailingSpaces(text).length()!=0)) {
		// Connect first editable chars with last editable
	    String lastEditableChars = text.substring(lastEditable);
	    text = text.substring(0, lastEditable);
	    text += StringUtils.trimTrailingSpaces(lastEditableChars);
	  }	
    return text;
  }

  
  /**
   * @return data label
   */
  protected String getLabel() { return label; }
  
  /**
   * @return data type
   */
  protected FieldTypes.FieldType getType() { return descriptor.getType(); }
  /**
   * @return numeric data (output)
   */
  protected String getNumericBuffer() { return numericBuffer.toString(); }
  /**
   * @return mask buffer (output)
   */
  protected String getMaskBuffer() { return maskBuffer.toString(); }
  /**
   * 
   * @return true if can set blank
   */
  protected boolean isOptional() {  return descriptor.getBlankIfZero(); }
  /**
   * 
   * @return true if set signed value
   */
  protected boolean isSigned() {  return descriptor.getPadded(); }
  /**
   * 
   * @return fill character
   */
  protected char getFillChar() { return descriptor.getPadChar(); }
  
  /**
   * 
   * @return true if accept negative values
   */
  protected boolean isAllowNegative() {
    return descriptor.getZeroSuppressed();
  }

  /**
   * 
   * @return separate char
   */
  protected char getSeparator() {  return descriptor.getSuppressChar() ; }

  /**
   * 
   * @return format for negative values
   */
  protected String getFormat() {
    return descriptor.getNegativeText(); 
  }

  /**
   * 
   * @return temporary display values
   */
  public ArrayList<String> getItems() {
    return items;
  }
  /**
   * 
   * @return temporary pair values
   */
  public ArrayList<String> getPairs() {
    return pairs;
  }
  /**
   * 
   * @return list value (string representation)
   *  
   */
  protected String getList() {
    return list;
  }
  
  /**
   * 
   * @return control property parent 
   */
  protected ControlProperty getParent() {
    return parent;
  }
  
  /**
   * 
   * @return picture of the data
   */
  protected Picture getDescriptor() {
    return descriptor;
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * 
   * @return clone of this
   */
  public ValidationDetails copy() {
    return cloner.validate(this);
  }

  /**
   * copy items
   * @return
   */
  private ArrayList<String> copyItems() {
    ArrayList<String> arr = new ArrayList<String>();
    arr.addAll(items);
    return arr;
  }

  /**
   * copy pairs
   * @return
   */
  private ArrayList<String> copyPairs() {
    ArrayList<String> arr = new ArrayList<String>();
    arr.addAll(pairs);
    return arr;    
  }

  
}
