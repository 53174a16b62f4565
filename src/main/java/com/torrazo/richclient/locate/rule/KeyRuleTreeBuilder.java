/*
 * Builds the base tree, then appends one KeyLocateRule for the stored column and key value.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.storage.sort.range.fields.LocateField;

/**
 * Appends a <code>KeyLocateRule</code> for the supplied column
 */
public class KeyRuleTreeBuilder extends RuleTreeBuilder {

   private LocateField column;
   private String value;

   public KeyRuleTreeBuilder(LocateField column, String value){
      this.column = column;
      this.value = value;
   }

   @Override
   public RuleSet buildRuleTree() {
      RuleSet rule = super.buildRuleTree();

      // The KeyLocateRule constructor asserts that the column is read-only or visible, so building
      // fails that assertion for other columns.
      rule.addRule(new KeyLocateRule(this.column, this.value));

      return rule;
   }
}
