package com.torrazo.unipaas.management.data;

/**
 * A common record navigation interface.
 */
public interface RecordNavigator
{
  /**
   * clear all records and their index list
   */
  void clear();

  /**
   * @return the id of the record
   */
  int getId();

  /**
   * @return true if no records
   */
  boolean isEmpty();

  /**
   * @return the current cursor of this navigator
   */
  RowOperation getCursor();

  /**
   * Get the value of the given field.
   * 
   * @param fieldIndex
   *          - index in field table
   * @param showDisplayValue
   * @return field value
   */
  public abstract String getValue(int fieldIndex, boolean showDisplayValue);

  
  /**
   * @param fieldIndex
   *          - index in field table
   * @param row
   */
  public abstract void setValueAt(int fieldIndex, int row);

  /**
   * set a new flagged value for the item
   * 
   * @param fieldIndex
   * @param defaultedRow
   * @param newVal
   *          the new value
   */
  public abstract void setValueFlagged(int fieldIndex, boolean defaultedRow, String newVal);

  /**
   * return the display value
   * 
   * @return the display value (which is the value that should be transfered to
   *         the server)
   */
  public abstract String getText(int fieldIndex);

  /**
   * return the null value
   * 
   * @return true if nullity is on and the value is null
   */
  public abstract boolean isNull(int fieldIndex);

  /**
   * is field mark as readonly
   * 
   * @return true if the field is mark as readonly
   */
  abstract public boolean isReadOnly(int fieldIndex);
}
