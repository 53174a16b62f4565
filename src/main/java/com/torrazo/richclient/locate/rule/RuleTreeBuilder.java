/*
 * Builds a RuleSet from the metadata's segments. It opens a new GroupRule each time the segment
 * index reaches the start index of the next block, taking block ids 0, 1, 2 and so on from the
 * block map, and registers each group by ClassIdKey. Each segment becomes a ColumnRule: a visible
 * column goes into the group found through its length, any other column goes into the set itself.
 * The set ends with the range error rule from property 638. Context and metaData must be set
 * before building.
 */
package com.torrazo.richclient.locate.rule;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.richclient.files.ClassIdKeys;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.data.sort.DataViewModel;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;

import java.util.Hashtable;

/**
 * Maps fields to the kind of search they can apply.
 */
public class RuleTreeBuilder {

   private RecordDataView context;
   private DataViewModel metaData;
   /**
    * Groups registered by class id so that visible columns can find their group; buildRuleTree
    * adds to it without clearing it.
    */
   Hashtable<ClassIdKey, GroupRule> recordRules = new Hashtable<>();

   public final RecordDataView getContext() {
      return context;
   }

   public final void setContext(RecordDataView context) {
      this.context = context;
   }

   public final DataViewModel getMetaData() {
      return metaData;
   }

   public final void setMetaData(DataViewModel metaData) {
      this.metaData = metaData;
   }

   /**
    * Generates the tree for evaluation fields on <code>metaData</code>
    */
   public RuleSet buildRuleTree() {
      RuleSet rule = new RuleSet();
      ClassIdKey classId;

      // Must come before any putRule or addRule, because rules copy the set's context when they
      // are added.
      rule.setContext(getContext().getRangeBuilder());

      // idx starts at -1; nextIndex raises it to 0, so blockIndex is block 0's start index, or
      // null when there is no block 0.
      Holder<Integer> idx = new Holder<>(-1);
      GroupRule record = null;
      Integer blockIndex = nextIndex(idx);
      int blockId = idx.value;

      for (int index = 0; index < getMetaData().getSegments().size(); index++) {
         // Example: blocks 0 and 1 starting at segments 0 and 3 open one group at index 0 and the
         // next at index 3.
         if (blockIndex != null && blockIndex.equals(index)) {
            record = new GroupRule();
            record.setDataSet(getMetaData().getBlockMap().get(blockId));
            classId = ClassIdKeys.fromQuery(record.getDataSet().checkModifyAllowed());
            rule.putRule(classId, record);
            recordRules.put(classId, record);
            // Probing continues from blockId + 1, so block ids must be consecutive; the first
            // missing id stops any further groups from opening.
            idx = new Holder<>(blockId);
            blockIndex = nextIndex(idx);
            blockId = idx.value;
         }
         addColumnRule(rule, getMetaData().getSegments().get(index));
      }
      addErrorRule(rule, 638, RuleError.RANGE_FAILED);

      return rule;
   }

   private void addColumnRule(RuleSet rule, LocateField column) {
      boolean matchesScope = matchesColumn(column);

      if (column.isVisible()) {
         ClassIdKey classId = ClassIdKeys.fromQueryId(column.getLength());
         // The target group must already be registered, that is, opened at this segment or an
         // earlier one; otherwise get returns null and this throws NullPointerException.
         recordRules.get(classId).addRule(createColumnRule(column, matchesScope));
      } else {
          rule.addRule(createColumnRule(column, matchesScope));
      }
   }

   protected boolean matchesColumn(LocateField column) {
      return column.getStartValue() != null && column.isReadOnly() && column.isVisible();
   }

   protected ColumnRule createColumnRule(LocateField column, boolean matchesScope) {
      ColumnRule rule = new ColumnRule();

      rule.setColumn(column);
      rule.setLocateActive(matchesScope);
      // The range is active only for a read-only column that is empty and not before its end.
      rule.setRangeActive(column.isReadOnly() &&  !column.isBeforeEnd() && column.isEmpty());

      return rule;
   }

   private Integer nextIndex(Holder<Integer> idx) {
      Integer result;

      // idx.value is incremented before the lookup, and the caller reads the probed block id back
      // from idx.value.
      result = idx.value++;

      return getMetaData().getBlockMap().containsKey(idx.value) ? getMetaData().getBlockMap().get(idx.value).checkModifyAllowed().getIndex() : null;
   }

   protected void addErrorRule(RuleSet rule, int index, RuleError error) {
      Task task = getMetaData().getPresentation();

      // A rule is added only when the presentation defines this property and its expression
      // resolves to a non-null condition.
      if (task.hasProperty(index)) {
         Expression condition = task.getExpressionById(task.findItem(index).getExpression());

         if (condition != null) {
            FieldRangeRule error638 = new FieldRangeRule(condition);
            error638.setError(error);
            rule.addRule(error638);
         }
      }
   }
}
