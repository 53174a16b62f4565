/*
 * Key for a data control's cached values, built from a data source, an index and the RANGE-mode
 * ranges of a range source. Hashtable lookups in RecordDataView therefore match keys built from
 * equal inputs.
 */
package com.torrazo.richclient.dataview;

import com.torrazo.richclient.storage.sort.range.sources.RangeSource;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.support.HashBuilder;
import com.torrazo.support.ListEquality;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public class CacheKey {

  DataSourceId dataSource;
  List<Range> rangeList;
  ListEquality<List<Range>> rangeComparer;

  int index;

  public CacheKey(DataSourceId dataSource, RangeSource source, int index) {

    this.dataSource = dataSource;
    // The ranges are read once here; the key does not consult the source again.
    this.rangeList = source.getRanges(EnumSet.of(SearchMode.RANGE));
    this.rangeComparer = new ListEquality<List<Range>>();

    this.index = index;
  }

  @Override
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj != null && obj instanceof CacheKey) {

      CacheKey key = (CacheKey) obj;

      // The range lists are compared through ListEquality rather than by list identity.
      if (Objects.equals(this.dataSource, key.dataSource) && this.index == key.index && rangeComparer.sameItems(this.rangeList, key.rangeList))

        ret = true;
    }

    return ret;
  }

  @Override
  public int hashCode() {
    HashBuilder h = new HashBuilder();
    // Mixes the same three parts that equals compares, with the ranges hashed through the same
    // comparer.
    h.append(this.dataSource).append(this.index).append(rangeComparer.hashItems(rangeList));
    return h.getHash();
  }

}
