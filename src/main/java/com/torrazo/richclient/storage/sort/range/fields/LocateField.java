/*
 * Describes a field for range and locate building: its two boundary values, data type, two size
 * numbers, text forms and flags, plus the refresh and setChanged actions.
 */
package com.torrazo.richclient.storage.sort.range.fields;

import com.torrazo.richclient.argument.Boundary;
import com.torrazo.support.FieldTypes.FieldType;

public interface LocateField {

  boolean isReadOnly();

  boolean isVisible();

  int getLength();

  int getSize();

  Boundary getSearchValue();

  Boundary getStartValue();

  FieldType getDataType();

  String getText();

  String getRawText();

  boolean isDirty();

  boolean isHidden();

  boolean isBeforeEnd();

  int getOrder();

  void refresh();

  boolean isEmpty();

  void setChanged(boolean value);
  
}
