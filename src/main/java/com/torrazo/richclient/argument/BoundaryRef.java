/*
 * Holds lower and upper expression ids and a 1-based field ordinal, and turns them into a Boundary
 * for a task using the data source field that the ordinal selects.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes.FieldType;

public class BoundaryRef {

  private int lowerRef, upperRef, ordinal;

  public int getLowerRef() {
    return lowerRef;
  }

  public void setLowerRef(int lowerRef) {
    this.lowerRef = lowerRef;
  }

  public int getUpperRef() {
    return upperRef;
  }

  public void setUpperRef(int upperRef) {
    this.upperRef = upperRef;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  public Boundary toBoundary(Task task, ConfigParser parser) {
    // The ordinal is 1-based: ordinal 1 selects fields.get(0).
    DbField field = parser.getDataSource().fields.get(getOrdinal() - 1);
    // The field's padding char is passed as a FieldType code and its storage size as the length; a
    // ref of -1 gives no bound.
    return new Boundary(task, 
        getLowerRef(), 
        getUpperRef(), 
        FieldType.fromCode(field.getPaddingChar()), 
        field.getStorageSize());
  }
}
