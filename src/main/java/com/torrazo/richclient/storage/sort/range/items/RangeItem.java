/*
 * Holds one sort segment's criteria and turns them into Range model objects. The min boundary
 * feeds createRange and the max boundary feeds createLocate. Each of these resolves its boundary,
 * then copies the boundary's lower and upper ends into from and to BoundaryValues. Each end gets a
 * RangeType chosen by whether the boundary has that end and whether it is nullable, and it gets a
 * FieldValue only when the end exists. getDateValue and getTimeValue expose numbers from the
 * attached DbField, which RangeList uses to link items.
 */
package com.torrazo.richclient.storage.sort.range.items;

import com.torrazo.richclient.argument.Boundary;
import com.torrazo.richclient.j.d.model.BoundaryValue;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;

public class RangeItem {

  private int index;
  private Boundary min, max;
  private boolean descending;
  private FieldType type;
  private DbField value;

  public final int getIndex() {
    return index;
  }

  public final void setIndex(int value) {
    index = value;
  }

  public final Boundary getMin() {
    return min;
  }

  public final void setMin(Boundary value) {
    min = value;
  }

  public final Boundary getMax() {
    return max;
  }

  public final void setMax(Boundary value) {
    max = value;
  }

  public final boolean isDescending() {
    return descending;
  }

  public final void setDescending(boolean value) {
    descending = value;
  }

  public final FieldType getType() {
    return type;
  }

  public final void setType(FieldType value) {
    type = value;
  }

  public final DbField getValue() {
    return this.value;
  }

  public final void setValue(DbField value) {
    this.value = value;
  }

  public final Range createRange() {
    Range result = new Range();
    result.setIndex(getIndex());
    // Resolves the min boundary first so the bound flags and values read below reflect it;
    // createRange therefore needs a non-null min.
    getMin().resolve(false);
    // Upper fill character: 0xFFEE when TextWidth reports Japanese, otherwise 0x7FFF; the lower
    // end uses char 0.
    char highchar = TextWidth.isJapanese() ? 0xFFEE : (char) 0x7FFF;
    result.setFrom(createBoundary(getMin().hasLowerBound(), getMin().isNullable(), getMin()
        .getLowerValue(), (char) 0, getMin().isLowerChecked()));
    result.setTo(createBoundary(getMin().hasUpperBound(), getMin().isNullable(), getMin()
        .getUpperValue(), (char) highchar, getMin().isUpperChecked()));
    return result;
  }

  public final Range createLocate() {
    Range result = new Range();
    result.setIndex(getIndex());
    // The resolve flag is the inverse of descending, so an ascending item passes true.
    getMax().resolve(!isDescending());
    char highchar = TextWidth.isJapanese() ? 0xFFEE : (char) 0x7FFF;
    result.setFrom(createBoundary(getMax().hasLowerBound(), getMax().isNullable(), getMax().getLowerValue(), (char) 0, getMax()
        .isLowerChecked()));
    result.setTo(createBoundary(getMax().hasUpperBound(), getMax().isNullable(), getMax().getUpperValue(), (char) highchar, getMax()
        .isUpperChecked()));
    return result;
  }

  public final long getDateValue() {
    // Returns 0 unless the type is DATE and a DbField is set; getTimeValue follows the same rule
    // for TIME.
    return getType() == FieldType.DATE && getValue() != null ? getValue().getSequenceNumber() : 0;
  }

  public final int getTimeValue() {
    return getType() == FieldType.TIME && getValue() != null ? getValue().getFieldNumber() : 0;
  }

  private RangeType rangeType(boolean hasRange, boolean isNullable) {
    // No end gives RANGE_NO_VAL; an end on a nullable boundary gives RANGE_MIN_MAX; any other end
    // gives RANGE_PARAM.
    return !hasRange ? RangeType.RANGE_NO_VAL : (isNullable ? RangeType.RANGE_MIN_MAX
        : RangeType.RANGE_PARAM);
  }

  private BoundaryValue createBoundary(boolean hasRange, boolean isNullable, ExpressionValue value, char fill, boolean included) {
    BoundaryValue result = new BoundaryValue();
    result.setType(rangeType(hasRange, isNullable));
    if (hasRange) {
      // Inclusive is only ever set to true here; an unchecked end keeps the BoundaryValue default.
      result.setValue(createValue(value, fill));
      if(included){
          result.setInclusive(true);
      }
    }
    return result;
  }

  private FieldValue createValue(ExpressionValue value, char fill) {
    FieldValue result = new FieldValue();
    result.setNull(value.isValid());
    if (!value.isValid()) {
      // Text types copy the text, DATE, TIME and NUMERIC share the numeric value, and BOOLEAN maps
      // to 1 or 0; any other type leaves the value unset.
      switch (value.getType()) {
        case ALPHA:
        case UNICODE:
          result.setValue(value.getText());
          break;
        case DATE: // fall-through
        case TIME: // fall-through
        case NUMERIC:
          result.setValue(value.getNumeric());
          break;
        case BOOLEAN:
          result.setValue(value.isBoolValue() ? 1 : 0);
          break;
      }
    }
    
    return result;
  }
}
