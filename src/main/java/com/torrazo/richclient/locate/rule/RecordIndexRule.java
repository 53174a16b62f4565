/*
 * Fills the navigator's row at a fixed index with DcValues. The values come from the context
 * cache, keyed by data source id, range source and index, or are loaded from the table and cached
 * on a miss. The rule never fails.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.dataview.CacheKey;
import com.torrazo.richclient.storage.sort.range.sources.RangeSource;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.DcValuesLoader;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Assigns cached (or freshly loaded) values to the row at the given index
 */
public class RecordIndexRule extends Rule {

   private DcValuesLoader table;
   private int index;
   private RangeSource source;
   private DataSourceId key;

   public RecordIndexRule(int index, DcValuesLoader table, RangeSource source, DataSourceId key) {
      this.table = table;
      this.index = index;
      this.source = source;
      this.key = key;
   }

   @Override
   public RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec) {

      CacheKey cacheKey = new CacheKey(key, source, index);
      DcValues data = getContext().findLocateResult(cacheKey);

      // On a cache miss the values are loaded once and stored, so a later evaluation with the same
      // key reuses them.
      if (data == null) {
         data = table.getDcValues();
         getContext().storeResult(data, cacheKey);
      }
      getContext().assignRow(data, navigator, index);

      return new RuleResult();
   }
}
