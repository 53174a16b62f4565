/*
 * Checks one locate field of the current record against its locate and range bounds. evaluate
 * first clears the field's changed flag or refreshes the field, then runs applyLocate when needed,
 * and runs checkRangeBounds only if the result is still root. Both checks test the raw text either
 * against a Boundary from the field or against the owner's Range entries, which go through
 * checkValue. A failed check sets LOCATE_FAILED or RANGE_FAILED on the RuleResult. The column must
 * be set before evaluate is called.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.argument.Boundary;
import com.torrazo.richclient.data.Task.Range;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.List;

/**
 * Enforces locate value and range bounds of the field
 */
public class ColumnRule extends Rule
{
   /**
    * The field under test; every method dereferences it without a null check.
    */
   private LocateField column;
   private boolean locateActive;
   private boolean rangeActive;

   public LocateField getColumn()
   {
      return column;
   }

   public void setColumn(LocateField column)
   {
      this.column = column;
   }

   public boolean getLocateActive()
   {
      return locateActive;
   }

   public void setLocateActive(boolean locateActive)
   {
      this.locateActive = locateActive;
   }

   public boolean getRangeActive()
   {
      return rangeActive;
   }

   public void setRangeActive(boolean rangeActive)
   {
      this.rangeActive = rangeActive;
   }

   @Override
   public final RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec)
   {
      RuleResult result = new RuleResult();

      // The current record, or an active range, only has its changed flag cleared; any other
      // record makes the field refresh first.
      if (isCurrentRec || getRangeActive())
      {
         getColumn().setChanged(false);
      }
      else
      {
         getColumn().refresh();
      }
      // Locate runs when it is active, or when a read-only or visible field has pending changes on
      // an owner whose data set is changed.
      if (getLocateActive() || ((getColumn().isReadOnly() || getColumn().isVisible()) && 
                  getContext().getOwner().getPendingChanges().size() > 0 && 
                  getContext().getOwner().getDataSet().isChanged()))
      {
         result = applyLocate();
      }
      // Range bounds are checked only after locate passed, when the caller asked for it and the
      // column is hidden.
      if (result.isRoot() && checkRange && getColumn().isHidden())
      {
         result = checkRangeBounds();
      }

      return result;
   }

   final public RuleResult checkRangeBounds()
   {
      RuleResult result = new RuleResult();
      Boundary end = getColumn().getSearchValue();
     
      if (end != null)
      {
         // The search value is resolved with false before it is matched against the raw text and
         // the dirty flag.
         end.resolve(false);
         if (!end.matches(getColumn().getRawText(), getColumn().isDirty())){
            result.setError(RuleError.RANGE_FAILED);
         }
      }

      if (result.isRoot() && (column.isReadOnly() || column.isVisible()))
      {
         List<Range> pendingRanges =  getContext().getOwner().getRangeColumns();
         if (pendingRanges != null)
         {
            for (Range range : pendingRanges){
               // A range applies when its field id minus one equals the column size, so field id 3
               // matches size 2.
               if ((int) range.getFieldId() - 1 == column.getSize()){
                  // Each matching range replaces the result, so the last matching range decides.
                  result = checkValue(column, range);
               }
            }
         }
      }
      return result;
   }

   public RuleResult applyLocate()
   {
      RuleResult result = new RuleResult();
      Boundary start = getColumn().getStartValue();

      // A changed data set is checked against the owner's pending changes; otherwise the start
      // boundary is used.
      if (getContext().getOwner().getDataSet().isChanged()){
         if (result.isRoot() && (getColumn().isReadOnly() || getColumn().isVisible()))
         {
            List<Range> pendingChanges =  getContext().getOwner().getPendingChanges();
            if (pendingChanges != null)
            {
               for (Range range : pendingChanges){
                  if ((int) range.getFieldId() - 1 == getColumn().getSize()){
                     result = checkValue(getColumn(), range);
                     if (!result.isRoot()){
                        // A range failure found here is reported as a locate failure.
                        result.setError(RuleError.LOCATE_FAILED);
                     }
                  }
               }
            }
         }
      }
      else{
         if (start != null){
            // The start value is resolved with true when the field is not visible.
            start.resolve(!getColumn().isVisible());
            if (!getColumn().getStartValue().matches(getColumn().getRawText(), getColumn().isDirty())){
               result.setError(RuleError.LOCATE_FAILED);
            }
         }
      }
      return result;

   }

   /**
    * Compares the raw text of <code>column</code> with <code>range</code>. A bound
    * is checked only when it is neither null nor open.
    * 
    * @return result with RANGE_FAILED if the value is outside the range
    */
   private RuleResult checkValue(LocateField column, Range range)
   {
      RuleResult result = new RuleResult();
      // Surrounding whitespace is trimmed before any comparison.
      String value = column.getRawText().trim();
      switch (column.getDataType()){
      case NUMERIC:
      case DATE:
      case TIME: {
         // Numeric, date and time values are compared as NumericValue.
         NumericValue numValue = new NumericValue(value);
         
         if (!range.isNullMin() && !range.isMinUnbounded()){
            if (NumericValue.compare(numValue, new NumericValue(range.getMin())) < 0){
               result.setError(RuleError.RANGE_FAILED);
            }
         }
         // The max bound is checked only if the min check passed.
         if (result.isRoot() && (!range.isNullMax() && !range.isMaxUnbounded())){
            if (NumericValue.compare(numValue, new NumericValue(range.getMax())) > 0){
               result.setError(RuleError.RANGE_FAILED);
            }
         }
         break;
      }
      default: {
         if (!range.isNullMin() && !range.isMinUnbounded()){
            // Other types compare as strings, so "10" is below a min of "9" and fails.
            if (value.compareTo(range.getMin()) < 0){
               result.setError(RuleError.RANGE_FAILED);
            }
         }
         if (result.isRoot() && (!range.isNullMax() && !range.isMaxUnbounded())){
            if (value.compareTo(range.getMax()) > 0){
               result.setError(RuleError.RANGE_FAILED);
            }
         }
         break;
      }
      }
      return result;
   }
}
