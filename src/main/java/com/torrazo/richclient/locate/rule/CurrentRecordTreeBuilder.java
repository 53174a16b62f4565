/*
 * Builds the base tree through RuleTreeBuilder, then appends a CurrentRecordRule for the stored
 * record.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.j.d.model.ByteValue;

/**
 * Appends <code>CurrentRecordRule</code>
 */
public class CurrentRecordTreeBuilder extends RuleTreeBuilder
{
   private ByteValue record;

   public ByteValue getRecord()
   {
      return record;
   }
   
   public void setRecord( ByteValue record)
   {
      this.record = record;
   }
   
   public CurrentRecordTreeBuilder(ByteValue record)
   {
      this.setRecord(record);
   }
   
   public RuleSet buildRuleTree()
   {
      RuleSet rule = super.buildRuleTree();
      
      // Appended last, so RuleSet.evaluate reaches it only when every earlier rule has passed.
      rule.addRule(new CurrentRecordRule(getRecord()));
      
      return rule;
   }
}
