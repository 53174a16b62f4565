/*
 * Decides whether the record's condition applies for its evaluation scope. matchesType returns
 * hasCondition when the record's scope equals the given type, and true otherwise. markTask stores
 * the TASK answer in flag. isRecordOrFlag computes the RECORD case directly and returns the stored
 * flag for any other scope, so markTask must run before it.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.support.MagicConstants.LocateScope;

/**
 * Tells whether the record's condition applies for a given evaluation scope
 */
public class TaskStateChecker
{
   private boolean flag;

   private LinkNode record;

   public final LocateScope getType()
   {
      return getRecord().getEvalCondition();
   }

   private boolean isFlag()
   {
      return flag;
   }

   private void setFlag(boolean flag)
   {
      this.flag = flag;
   }

   public final LinkNode getRecord()
   {
      return record;
   }

   public final void setRecord(LinkNode record)
   {
      this.record = record;
   }

   public final void markTask()
   {
      setFlag(matchesType(LocateScope.TASK));
   }

   public final boolean matchesType(LocateScope type)
   {
      // Example: for a record whose scope is RECORD, matchesType(TASK) returns true without
      // consulting hasCondition.
      return getType() == type ? getRecord().hasCondition() : true;
   }

   public final boolean isRecordOrFlag()
   {
      // For any scope other than RECORD this returns the stored flag, which is false until
      // markTask has run.
      return getType() == LocateScope.RECORD ? matchesType(LocateScope.RECORD) : isFlag();
   }
}
