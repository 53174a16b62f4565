/*
 * Builds the base tree plus a locate error rule taken from property 634. It also widens locate
 * activation to every read-only column that has a start value, whether visible or not.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.storage.sort.range.fields.LocateField;

/**
 * Builds the evaluation tree for locate
 */
public class LocateTreeBuilder extends RuleTreeBuilder
{
   @Override
   public RuleSet buildRuleTree()
   {
      RuleSet rule = super.buildRuleTree();
      
      addErrorRule(rule, 634, RuleError.LOCATE_FAILED);
      return rule;
   }

   @Override
   protected boolean matchesColumn(LocateField column)
   {
      // Unlike the base test, visibility is not required: a hidden read-only column with a start
      // value also gets locate active.
      return column.isReadOnly() && column.getStartValue() != null;
   }
}
