/*
 * Adapts any iterable of RangeItems to RangeSource by calling createRange on each one in iteration
 * order. The filter is not consulted, so locate ranges are never produced and every item needs a
 * min boundary.
 */
package com.torrazo.richclient.storage.sort.range.sources;

import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.storage.sort.range.items.RangeItem;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;

public class IterableRangeSource implements RangeSource {

  private Iterable<RangeItem> ranges;
  
  public IterableRangeSource(Iterable<RangeItem> values) {
    this.ranges = values;
  }

  @Override
  public final ArrayList<Range> getRanges(EnumSet<SearchMode> filter) {
    ArrayList<Range> result = new ArrayList<Range>();
    for (RangeItem range : ranges) {
      result.add(range.createRange());
    }
    return result;
  }

}
