/*
 * Wraps a condition expression that is checked only when checkRange is true. If the expression has
 * no value, it is evaluated as a boolean, and a false result fails with RANGE_FAILED. A true
 * result, or an expression that already has a value, leaves NO_ERROR.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.expression.Expression;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Evaluates a boolean condition expression when the range is checked
 */
public class FieldRangeRule extends Rule
{
   private RuleError error;
   private Expression control;

   public void setError(RuleError error)
   {
      this.error = error;
   }

   private Expression getControl()
   {
      return control;
   }

   public FieldRangeRule(Expression control)
   {
      // The control expression is required; evaluate dereferences it without a null check.
      MiscUtils.assertTrue(control != null);

      this.control = control;
   }

   @Override
   public RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec)
   {
      RuleResult result = new RuleResult();

      if (checkRange)
      {
         // An expression that already has a value is not evaluated, and the rule passes.
         if (!getControl().hasValue()){
            boolean isHidden = !getControl().evaluateResult(FieldType.BOOLEAN).isBoolValue();
            if (isHidden){
               result.setError(RuleError.RANGE_FAILED);
            }
         }
      }

      return result;
   }
}
