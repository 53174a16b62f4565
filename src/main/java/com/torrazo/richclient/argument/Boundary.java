package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;

/**
 * A boundary defines limits to a key field using lower and upper boundary expressions.
 */

public class Boundary {

  private Expression upperBound;
  private Expression lowerBound;
  private ExpressionValue lowerValue;
  private ExpressionValue upperValue;
  private boolean lowerChecked;
  private boolean upperChecked;
  private FieldType dataType;
  private int length;
  private boolean nullable;
  private int scale;

  /**
   * No scale - Constructor for a Boundary.
   * 
   * @param task
   *          - the task to which the boundary applies
   * @param lowerBoundExprIndex
   *          - a lower boundary expression index
   * @param upperBoundExprIndex
   *          - an upper boundary expression index
   * @param dataType
   *          - of the key to which the boundary applies.
   * @param length
   *          - of the keyed field to which the boundary applies.
   */
  public Boundary(Task task, int lowerBoundExprIndex, int upperBoundExprIndex, FieldType dataType, int length) {
    // A scale of -1 means no scale was given.
    this(task, lowerBoundExprIndex, upperBoundExprIndex, dataType, length, -1);
  }

  /**
   * Constructor for a Boundary.
   * 
   * @param task
   *          - the task to which the boundary applies
   * @param lowerBoundExprIndex
   *          - a lower boundary expression index
   * @param upperBoundExprIndex
   *          - an upper boundary expression index
   * @param dataType
   *          - of the key to which the boundary applies.
   * @param length
   *          - of the keyed field to which the boundary applies.
   * @param scale
   *          - of the keyed field to which the boundary applies.
   */
  public Boundary(Task task, int lowerBoundExprIndex, int upperBoundExprIndex, FieldType dataType, int length, int scale) {
    super();

    this.dataType = dataType;
    this.length = length;
    this.scale = scale;

    // -1 means no expression for that side. The bound then stays null and is skipped when
    // resolving and matching.
    if (lowerBoundExprIndex != -1) {
      lowerBound = task.getExpressionById(lowerBoundExprIndex);
    }

    if (upperBoundExprIndex != -1) {
      upperBound = task.getExpressionById(upperBoundExprIndex);
    }
  }

  public boolean hasLowerBound() {
    return lowerBound != null ? true : false;
  }

  public boolean hasUpperBound() {
    return upperBound != null ? true : false;
  }

  public boolean isNullable() {
    return nullable;
  }

  public ExpressionValue getUpperValue() {
    return upperValue;
  }

  public ExpressionValue getLowerValue() {
    return lowerValue;
  }

  protected FieldType getDataType() {
    return dataType;
  }

  protected int getScale() {
    return scale;
  }

  public void resolve(boolean computeEffectiveKey) {
    try {
      // values of boundaries
      String lower =null;
      String upper=null;

      if (hasLowerBound()) {
        lower = lowerBound.evaluate(getDataType(), length);
        if (lower != null) {
          // Only the lower value is trimmed; the upper value is used as evaluated.
          lower = StringHelper.trim(lower, new Character[0]);
        }
        // The flag passed is whether evaluation gave null; the checks below treat !isValid() as
        // having text.
        lowerValue = new ExpressionValue(getDataType(), (lower == null) ? true : false, lower);
        // Computed after lowerValue is set, because endsWithWildcard reads it.
        nullable = computeNullable();

        // if the dataType is a string type, then the boundary value should be padded to length bytes
        if (!lowerValue.isValid() && (lowerValue.getType() == FieldType.ALPHA || lowerValue.getType() == FieldType.UNICODE)) {
          if (computeEffectiveKey) {
            // The lower key is padded with the lowest char and the upper key with the highest, up
            // to length. The range then covers every key starting with the given text, and an
            // effective key is never nullable.
            lowerValue.setText(FieldFormatter.padValue(lowerValue.getText(), lowerValue.getType(), 
                Character.MIN_VALUE, length).toString());
            nullable = false;
          } 
             
          // The wildcard pattern is built whether or not padding was applied.
          lowerValue.setText(StringUtils.toWildcardPattern(lowerValue.getText(), length,  Character.MIN_VALUE));
        }
        lowerChecked = lowerBound.hasValue();
      }
      if (hasUpperBound()) {
        upper= upperBound.evaluate(getDataType(), length);
        upperValue = new ExpressionValue(getDataType(), (upper == null) ? true : false, upper);

        // if the dataType is a string type, then the boundary value should be padded to length bytes
        if (!upperValue.isValid() && (upperValue.getType() == FieldType.ALPHA || upperValue.getType() == FieldType.UNICODE)) {
          if (computeEffectiveKey) {
            upperValue.setText(FieldFormatter.padValue(upperValue.getText(), upperValue.getType(), 
                Character.MAX_VALUE, length).toString());
          } 
          upperValue.setText(StringUtils.toWildcardPattern(upperValue.getText(), length,  Character.MAX_VALUE));
        }
        upperChecked = upperBound.hasValue();
      }

    } catch (Exception e) {
      // Any failure is only printed. Values resolved before the failure keep their new state, and
      // the rest keep their old one.
      e.printStackTrace();
    }
  }

  /*
   * If there is an upper and a lower boundary built from the same expression, then for string types
   * we check whether the string ends with a wildcard char.
   */
  public boolean computeNullable() {
    // The range can allow null only when both bounds come from the same expression. For strings, a
    // lower text ending in "*" or "?" makes it not nullable.
    if (hasUpperBound() && hasLowerBound() && lowerBound.getId() == upperBound.getId()) {
      if (dataType == FieldType.ALPHA || dataType == FieldType.UNICODE) {
        return !endsWithWildcard();
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private boolean endsWithWildcard() {
    // Check whether or not the boundary ends with wildcards
    String str;
    String[] wildCards = new String[] { "*", "?" };

    if(!lowerValue.isValid()){
      str = lowerValue.getText();
      for (String wildcard : wildCards)
        if (str.endsWith(wildcard))
          return true;
    }
    return false;
  }

  /**
   * Check if the provided key matches the boundary.
   * 
   * @param key
   *          - the key to check
   * @param isNull
   *          - whether the key is null
   * @return true if the boundary includes the provided key
   */
  public boolean matches(String key, boolean isNull) {
    boolean ret = true;

    ExpressionValue keyNomatch = new ExpressionValue(getDataType(), isNull, key);
    // A null key matches outright when an existing bound has a null value.
    if(keyNomatch.isValid()&&( (Boundary.this.hasLowerBound()&&Boundary.this.lowerValue.isValid()) || (Boundary.this.hasUpperBound()&&Boundary.this.upperValue.isValid()))){
      // a null key matches when a boundary value is null
    }else{
      if (hasLowerBound()) {
        if (!this.lowerValue.isValid() && !keyNomatch.isValid()) {
          try {
            // Comparisons are inclusive, so a key equal to a bound matches. A comparison that
            // throws counts as no match.
            if (ExpressionEvaluator.compare(keyNomatch, this.lowerValue, true) < 0) {
              ret = false;
            }
          } catch (Exception e) {
            ret = false;
          }
        } else {
          // A null key against a non-null bound, or the reverse, does not match.
          if (keyNomatch.isValid() != this.lowerValue.isValid()) {
            ret = false;
          }
        }
      }
  
      // The upper bound is checked only while the key still matches.
      if (hasUpperBound() && ret) {
        if (!this.upperValue.isValid() && !keyNomatch.isValid()) {
          try {
            if (ExpressionEvaluator.compare(keyNomatch, this.upperValue, true) > 0) {
              ret = false;
            }
          } catch (Exception e) {
            ret = false;
          }
        } else {
          if (keyNomatch.isValid() != this.upperValue.isValid()) {
            ret = false;
          }
        }
      }
    }    
    return ret;
  }

  @Override
  public String toString() {
    // Scale is not part of this text.
    return String.format("{{Boundary: {%s}-{%s}, {%s}, {%d}}}", lowerBound, upperBound, dataType, length);
  }

  public boolean isLowerChecked() {
    return lowerChecked;
  }

  public boolean isUpperChecked() {
    return upperChecked;
  }
}
