/*
 * Fails locate when the record cached for the navigator's id equals the stored record. The record
 * is fetched through the owner's chunk loader into a Holder that starts out null.
 */
package com.torrazo.richclient.locate.rule;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.data.sort.CacheKey;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * 
 * Fails locate when the record at the navigator position equals the given record
 */
public class CurrentRecordRule extends Rule
{
   private ByteValue record;
   
   public ByteValue getRecord()
   {
      return record;
   }
   
   public void setRecord(ByteValue record)
   {
      this.record = record;
   }
   
   public CurrentRecordRule(ByteValue record)
   {
      setRecord(record);
   }
   
   @Override
   public RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec)
   {
      Holder<ByteValue> rec = new Holder<ByteValue>(null);
      RuleResult result = new RuleResult();
      
      
      // rec.value starts as null, so if lookupCached leaves it unset, the stored record is
      // compared with null.
      getContext().getOwner().getChunkLoader().lookupCached(new CacheKey(navigator.getId()), rec);
      
      // equals is called on the stored record, so it must be non-null.
      if (getRecord().equals(rec.value))
      {
         result.setError(RuleError.LOCATE_FAILED);
      }
      else
      {
         // Sets the same value a new RuleResult already holds, so a record that does not match
         // passes.
         result.setError(RuleError.NO_ERROR);
      }
      
      return result;
   }
}
